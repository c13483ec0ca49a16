/*
 * Holds the serializable payload for creating a moderation sanction against one target user.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/**
 * Only kind and reportId have defaults, so decoding fails if any of the other three fields is
 * missing.
 */
@Serializable
data class CreateModerationSanctionRequest(
    val targetUserId: String,
    val kind: ModerationSanctionKind = ModerationSanctionKind.MessagingSuspension,
    val reasonCode: String,
    val expiresAtEpochSeconds: Long,
    val reportId: String? = null,
)
