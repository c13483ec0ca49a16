/*
 * Conversation security mode; serialization uses the SerialName strings rather than the constant
 * names.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ConversationSecurityDto {
    @SerialName("standard")
    Standard,

    @SerialName("e2ee")
    EndToEndEncrypted,
}
