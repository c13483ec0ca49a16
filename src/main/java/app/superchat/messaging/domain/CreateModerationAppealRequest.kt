/*
 * Serializable pairing of a sanction id with a comment string for an appeal.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class CreateModerationAppealRequest(
    val sanctionId: String,
    val comment: String,
)
