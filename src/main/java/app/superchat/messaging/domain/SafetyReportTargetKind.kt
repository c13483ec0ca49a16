/*
 * Report target kinds, serialized as lowercase user or message.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SafetyReportTargetKind {
    @SerialName("user")
    User,
    @SerialName("message")
    Message
}
