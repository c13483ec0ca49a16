/*
 * Serializable data class that groups an activation identifier and a device identifier with a Long
 * sequence value.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class ConfirmEncryptionReadyRequest(
    val activationId: String,
    val deviceId: String,
    val acknowledgedThroughSequence: Long,
)
