/*
 * States a safety report can take, each serialized under a lowercase snake_case name.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SafetyReportStatus {
    @SerialName("submitted")
    Submitted,
    /**
     * Serialized as under_review rather than the constant's name.
     */
    @SerialName("under_review")
    UnderReview,
    @SerialName("resolved")
    Resolved,
    @SerialName("dismissed")
    Dismissed
}
