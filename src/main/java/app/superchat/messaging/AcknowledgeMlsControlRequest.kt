/*
 * Acknowledges one device's control messages through a sequence. requireValid returns the same
 * request or throws IllegalArgumentException naming the failed rule.
 */
package app.superchat.messaging

import kotlinx.serialization.Serializable

@Serializable
data class AcknowledgeMlsControlRequest(
    val deviceId: String,
    val acknowledgedThroughSequence: Long,
) {
    fun requireValid(): AcknowledgeMlsControlRequest = also {
        require(deviceId.isNotBlank()) { "mls_ack_device_invalid" }
        require(acknowledgedThroughSequence >= 0) { "mls_ack_sequence_invalid" }
    }
}
