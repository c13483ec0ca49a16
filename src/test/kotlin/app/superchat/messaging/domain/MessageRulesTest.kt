/*
 * Checks domain validation rules. It covers how a search query is split into terms and when it is
 * refused, and which mixes of text, content envelope, attachments and reply id a send request may
 * carry in standard and end-to-end encrypted mode. It also covers how negotiation picks between
 * the superchat and legacy perch subprotocols.
 */
package app.superchat.messaging.domain

import app.superchat.messaging.MessageContentEnvelopeDto
import app.superchat.messaging.MessageSecurityModeDto.END_TO_END_ENCRYPTED
import app.superchat.messaging.MessageSecurityModeDto.STANDARD
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class MessageRulesTest {
    @Test
    fun searchQueryNeedsALetterOrDigitAndAtMostEightTerms() {
        // Punctuation and surrounding spaces fall away, and Cyrillic letters count as letters.
        assertEquals(listOf("ёж", "42"), MessageSearchValidation.terms(" ёж, 42! "))
        // Refused in turn: 101 characters, a control character, no letter or digit, and nine
        // terms, one over the limit of eight.
        for (query in listOf("x".repeat(101), "hi\u0007there", "--", "a b c d e f g h i")) {
            assertFailsWith<IllegalArgumentException>(query) { MessageSearchValidation.normalize(query) }
        }
    }

    @Test
    fun messageContractKeepsTextAndEnvelopeInStep() {
        val standard = SendMessageRequest("c1", "привет", contentEnvelope = MessageContentEnvelopeDto(STANDARD, plaintext = "привет"))
        val encrypted = SendMessageRequest("c1", contentEnvelope = MessageContentEnvelopeDto(END_TO_END_ENCRYPTED, ciphertext = "x"))
        // An attachment alone, with no text or envelope, is a valid send.
        val plain = SendMessageRequest("c1", attachments = listOf(AttachmentDto("a1", AttachmentKind.Image, "a.png", "image/png", 1)))
        // validate returns a request equal to the one it accepts.
        for (valid in listOf(standard, encrypted, plain)) assertEquals(valid, MessageContractValidation.validate(valid))
        // Each invalid request changes one thing in a valid one, and the refusal's message must be
        // exactly its code. A standard envelope must match the text and carry nothing more. An
        // encrypted one needs a non-blank ciphertext and may carry no text, attachment metadata or
        // reply id in the open.
        mapOf(
            "client_message_id_invalid" to plain.copy(clientMessageId = " "),
            "standard_text_mismatch" to standard.copy(text = "привет!"),
            "standard_envelope_invalid" to standard.copy(contentEnvelope = MessageContentEnvelopeDto(STANDARD, "привет", "x")),
            "e2ee_envelope_invalid" to encrypted.copy(contentEnvelope = MessageContentEnvelopeDto(END_TO_END_ENCRYPTED, ciphertext = " ")),
            "e2ee_plaintext_forbidden" to encrypted.copy(text = "привет"),
            "e2ee_open_attachment_metadata_forbidden" to encrypted.copy(attachments = plain.attachments),
            "e2ee_open_reply_metadata_forbidden" to encrypted.copy(replyToMessageId = "m1"),
        ).forEach { (code, request) ->
            assertEquals(code, assertFailsWith<InvalidMessageContract>(code) { MessageContractValidation.validate(request) }.message)
        }
    }

    @Test
    fun negotiatorPrefersSuperchatAndTakesLegacyOnlyWhenAllowed() {
        val superchat = NegotiatedMessagingProtocol(MessagingProtocolGeneration.SUPERCHAT_V1, "superchat.chat.v1", "superchat.ticket.")
        val legacy = NegotiatedMessagingProtocol(MessagingProtocolGeneration.LEGACY_PERCH_V1, "perch.chat.v1", "perch.ticket.")
        // superchat.chat.v1 wins even though it is offered second.
        assertEquals(superchat, MessagingProtocolNegotiator.select(listOf("perch.chat.v1", "superchat.chat.v1"), allowLegacyPerch = true))
        assertEquals(legacy, MessagingProtocolNegotiator.select(listOf("perch.chat.v1"), allowLegacyPerch = true))
        // Without the legacy flag, an offer of only perch.chat.v1 gives no protocol at all.
        assertNull(MessagingProtocolNegotiator.select(listOf("perch.chat.v1"), allowLegacyPerch = false))
    }
}
