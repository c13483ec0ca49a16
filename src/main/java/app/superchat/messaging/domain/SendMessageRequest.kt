/*
 * Serializable payload for sending a message: clientMessageId is required, while text,
 * attachments, reply target and content envelope fall back to empty or null when absent.
 */
package app.superchat.messaging.domain

import app.superchat.messaging.MessageContentEnvelopeDto
import kotlinx.serialization.Serializable

@Serializable
data class SendMessageRequest(
    val clientMessageId: String,
    val text: String = "",
    val attachments: List<AttachmentDto> = emptyList(),
    val replyToMessageId: String? = null,
    val contentEnvelope: MessageContentEnvelopeDto? = null,
)
