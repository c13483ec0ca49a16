/*
 * Serializable value holding activation and coordinator device IDs plus an expected Long epoch.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class ActivateEncryptionRequest(
    val activationId: String,
    val coordinatorDeviceId: String,
    val expectedActivationEpoch: Long
)
