/*
 * Security modes, carried in JSON by their SerialName strings rather than their constant names.
 */
package app.superchat.messaging

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MessageSecurityModeDto {
    @SerialName("standard") STANDARD,
    @SerialName("e2ee") END_TO_END_ENCRYPTED,
}
