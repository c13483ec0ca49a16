package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/**
 * A single message search hit. `createdAt` is kept as the raw string.
 */
@Serializable
data class MessageSearchHitDto(
    val roomId: String,
    val roomTitle: String,
    val messageId: String,
    val authorId: String,
    val authorName: String,
    val text: String,
    val createdAt: String,
)
