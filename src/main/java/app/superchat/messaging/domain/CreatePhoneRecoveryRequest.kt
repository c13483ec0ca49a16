/*
 * Serializable request data for replacing a subject user's old phone number with a new one, plus a
 * reason code.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class CreatePhoneRecoveryRequest(
    val subjectUserId: String,
    val oldPhoneNumber: String,
    val newPhoneNumber: String,
    val reasonCode: String,
)
