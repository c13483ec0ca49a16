/*
 * Models one realtime command for a room as a kotlinx-serializable record, with a string type tag
 * and optional payload fields.
 */
package app.superchat.messaging.domain

import app.superchat.messaging.MessageContentEnvelopeDto
import kotlinx.serialization.Serializable

/**
 * Only type and roomId have no defaults, so decoding fails without them; any other field left out
 * decodes as null, empty or false.
 */
@Serializable
data class RealtimeCommand(
    val type: String,
    val roomId: String,
    val clientMessageId: String? = null,
    val messageId: String? = null,
    val text: String = "",
    val attachments: List<AttachmentDto> = emptyList(),
    val replyToMessageId: String? = null,
    val typing: Boolean = false,
    val contentEnvelope: MessageContentEnvelopeDto? = null
) {
    /**
     * Known values for type; type stays a plain String, so values not listed here still decode.
     */
    companion object {
        const val TypeMessage = "message"
        const val TypeTyping = "typing"
        const val TypeRead = "read"
        const val TypeDelivered = "delivered"
        const val TypeMessageUpdated = "message_updated"
        const val TypeMessageDeleted = "message_deleted"
        const val TypeReactionUpdated = "reaction_updated"
    }
}
