/*
 * Holds one moderation sanction against a target user as a serializable data record.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/**
 * reportId and revokedAt default to null, so decoding accepts input that omits them; expiry is
 * epoch seconds, while the other times are strings.
 */
@Serializable
data class ModerationSanctionDto(
    val sanctionId: String,
    val targetUserId: String,
    val kind: ModerationSanctionKind,
    val reasonCode: String,
    val reportId: String? = null,
    val createdByUserId: String,
    val createdAt: String,
    val expiresAtEpochSeconds: Long,
    val revokedAt: String? = null,
)
