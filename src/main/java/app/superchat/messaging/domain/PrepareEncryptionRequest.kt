/*
 * Serializable request naming a coordinator device; the expected activation epoch defaults to zero
 * and the activation id to null.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class PrepareEncryptionRequest(
    val expectedActivationEpoch: Long = 0,
    val coordinatorDeviceId: String,
    val activationId: String? = null,
)
