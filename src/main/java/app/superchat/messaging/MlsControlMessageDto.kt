/*
 * One MLS control message between two devices, tagged with its sequence.
 */
package app.superchat.messaging

import kotlinx.serialization.Serializable

@Serializable
data class MlsControlMessageDto(
    val sequence: Long,
    val senderDeviceId: String,
    val recipientDeviceId: String,
    val payload: String,
)
