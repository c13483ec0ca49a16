/*
 * Serializable invite request for a phone number.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class CreateAdmissionInviteRequest(
    val phoneNumber: String,
    val expiresInSeconds: Long = 7 * 24 * 60 * 60,
)
