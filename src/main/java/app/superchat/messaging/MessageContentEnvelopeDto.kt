/*
 * Message content in either security mode. requireValid applies the rule for that mode and returns
 * the same envelope, so it chains onto construction.
 */
package app.superchat.messaging

import kotlinx.serialization.Serializable

/**
 * A standard envelope carries plaintext only, an end-to-end encrypted one ciphertext only.
 */
@Serializable
data class MessageContentEnvelopeDto(
    val mode: MessageSecurityModeDto,
    val plaintext: String? = null,
    val ciphertext: String? = null,
) {
    fun requireValid(): MessageContentEnvelopeDto = also {
        when (mode) {
            MessageSecurityModeDto.STANDARD -> require(plaintext != null && ciphertext == null) { "standard_envelope_invalid" }
            // Unlike standard plaintext, which may be empty, ciphertext must be present and not
            // blank.
            MessageSecurityModeDto.END_TO_END_ENCRYPTED ->
                require(plaintext == null && !ciphertext.isNullOrBlank()) { "e2ee_envelope_invalid" }
        }
    }
}
