/*
 * Holds one chat message as a serializable record, with author, text, timestamps, attachments,
 * delivery counts, reply preview, edit and delete markers, reactions and an optional content
 * envelope.
 */
package app.superchat.messaging.domain

import app.superchat.messaging.MessageContentEnvelopeDto
import kotlinx.serialization.Serializable

/**
 * When decoding input that omits a field with a default, kotlinx.serialization uses that default:
 * delivery becomes Sent, counts 0, lists empty and the rest null.
 */
@Serializable
data class MessageDto(
    val id: String,
    val roomId: String,
    val authorId: String,
    val authorName: String,
    val text: String,
    val createdAt: String,
    val clientMessageId: String? = null,
    val attachments: List<AttachmentDto> = emptyList(),
    val delivery: DeliveryState = DeliveryState.Sent,
    val deliveredTo: Int = 0,
    val readBy: Int = 0,
    val replyTo: ReplyPreviewDto? = null,
    val editedAt: String? = null,
    val deletedAt: String? = null,
    val reactions: List<ReactionDto> = emptyList(),
    val contentEnvelope: MessageContentEnvelopeDto? = null,
)
