/*
 * Records the sequence a device has acknowledged its control messages through.
 */
package app.superchat.messaging

import kotlinx.serialization.Serializable

@Serializable
data class MlsControlAcknowledgementDto(
    val deviceId: String,
    val acknowledgedThroughSequence: Long,
)
