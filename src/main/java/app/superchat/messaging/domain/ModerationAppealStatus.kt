/*
 * Three appeal states, each encoded under its lowercase SerialName rather than the constant name.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ModerationAppealStatus {
    @SerialName("submitted")
    Submitted,

    @SerialName("resolved")
    Resolved,

    @SerialName("dismissed")
    Dismissed,
}
