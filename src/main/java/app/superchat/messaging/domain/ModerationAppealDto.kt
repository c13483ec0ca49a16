/*
 * Carries one moderation appeal against a sanction as an immutable, serializable record.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/**
 * The serialization plugin generates the serializer, and the reviewer, resolution and review-time
 * fields may be absent from the input, defaulting to null.
 */
@Serializable
data class ModerationAppealDto(
    val appealId: String,
    val sanctionId: String,
    val appellantUserId: String,
    val status: ModerationAppealStatus,
    val comment: String,
    val reviewerUserId: String? = null,
    val resolutionCode: String? = null,
    val createdAt: String,
    val reviewedAt: String? = null
)
