/*
 * Serializable value pairing an activation ID with a coordinator device ID.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class AbortEncryptionPreparationRequest(
    val activationId: String,
    val coordinatorDeviceId: String
)
