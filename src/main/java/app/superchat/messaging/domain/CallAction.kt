/*
 * Answers to a call; each one serializes as its lowercase SerialName, never as its constant name.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The wire strings are the ones realtime call_response events carry in callAction.
 */
@Serializable
enum class CallAction {
    @SerialName("accept") Accept,
    @SerialName("decline") Decline,
    @SerialName("end") End,
}
