/*
 * Lists the states a privacy request can take; each value is written and read with
 * kotlinx.serialization under its lowercase snake_case wire name.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PrivacyRequestStatus {
    @SerialName("requested") Requested,
    @SerialName("processing") Processing,
    @SerialName("ready") Ready,
    @SerialName("completed") Completed,
    @SerialName("cancelled") Cancelled,
    @SerialName("blocked_legal_hold") BlockedLegalHold,
    @SerialName("failed") Failed,
}
