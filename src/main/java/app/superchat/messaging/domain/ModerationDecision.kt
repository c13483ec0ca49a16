/*
 * Three decision values encoded as their SerialName strings, so renaming a constant leaves the
 * wire form unchanged.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ModerationDecision {
    @SerialName("start_review")
    StartReview,

    @SerialName("resolve")
    Resolve,

    @SerialName("dismiss")
    Dismiss,
}
