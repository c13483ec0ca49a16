/*
 * Lists the phone recovery states, each serialized under a lowercase snake_case name.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PhoneRecoveryStatus {
    /**
     * Serialized data uses these SerialName strings, not the Kotlin constant names.
     */
    @SerialName("pending_verification") PendingVerification,
    @SerialName("cooling") Cooling,
    @SerialName("completed") Completed,
    @SerialName("cancelled") Cancelled,
    @SerialName("failed") Failed,
    @SerialName("expired") Expired,
}
