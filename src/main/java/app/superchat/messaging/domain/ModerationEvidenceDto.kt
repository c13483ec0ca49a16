/*
 * Serializable record describing one message captured as moderation evidence, with its room,
 * author and creation time.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/**
 * Only contentEnvelope has a default, so input lacking it decodes as null; all other fields are
 * required.
 */
@Serializable
data class ModerationEvidenceDto(
    val sequence: Int,
    val roomId: String,
    val messageId: String,
    val authorUserId: String,
    val authorDisplayName: String,
    val text: String,
    val contentEnvelope: String? = null,
    val messageCreatedAt: String,
)
