/*
 * Serializable enum of three activation states, each encoded as a lowercase string.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class E2eeActivationStateDto {
    /**
     * The wire form comes from SerialName, so renaming a constant keeps it unchanged.
     */
    @SerialName("standard")
    Standard,

    @SerialName("preparing")
    Preparing,

    @SerialName("active")
    Active,
}
