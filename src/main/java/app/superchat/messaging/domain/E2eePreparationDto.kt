/*
 * Serializable preparation state for an activation, pairing required device ids with ready ones;
 * readyDeviceIds defaults to empty when absent.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class E2eePreparationDto(
    val activationId: String,
    val coordinatorDeviceId: String,
    val expectedActivationEpoch: Long,
    val requiredDeviceIds: List<String>,
    val readyDeviceIds: List<String> = emptyList(),
)
