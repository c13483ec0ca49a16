/*
 * Checks a SendMessageRequest's id and content envelope, returns it unchanged on success, and
 * turns any failed require into InvalidMessageContract.
 */
package app.superchat.messaging.domain

import app.superchat.messaging.MessageContentEnvelopeDto
import app.superchat.messaging.MessageSecurityModeDto

internal object MessageContractValidation {
    fun validate(request: SendMessageRequest): SendMessageRequest {
        try {
            // Ids of 1 to 256 characters pass, while a blank or 257-character id fails.
            require(request.clientMessageId.isNotBlank() && request.clientMessageId.length <= 256) { "client_message_id_invalid" }
            // Without an envelope, only the id rule applies.
            val envelope: MessageContentEnvelopeDto = request.contentEnvelope ?: return request
            envelope.requireValid()
            when (envelope.mode) {
                MessageSecurityModeDto.STANDARD -> {
                    // Standard mode needs the request text to match the envelope plaintext
                    // exactly.
                    require(request.text == envelope.plaintext) { "standard_text_mismatch" }
                }
                MessageSecurityModeDto.END_TO_END_ENCRYPTED -> {
                    // Encrypted mode forbids open text, attachments and reply ids outside the
                    // envelope.
                    require(request.text.isEmpty()) { "e2ee_plaintext_forbidden" }
                    require(request.attachments.isEmpty()) { "e2ee_open_attachment_metadata_forbidden" }
                    require(request.replyToMessageId == null) { "e2ee_open_reply_metadata_forbidden" }
                }
            }
            return request
        } catch (error: IllegalArgumentException) {
            // Every validation failure, including the envelope's own, surfaces as InvalidMessageContract.
            throw InvalidMessageContract(error.message ?: "message_contract_invalid")
        }
    }
}
