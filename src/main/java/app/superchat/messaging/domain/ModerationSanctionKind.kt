/*
 * Lists the kinds of moderation sanction; there is only one kind.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ModerationSanctionKind {
    /**
     * Encoded and decoded by this name, not the constant's name.
     */
    @SerialName("messaging_suspension")
    MessagingSuspension,
}
