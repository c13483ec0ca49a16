/*
 * Request to fan one MLS control payload out to devices. requireValid returns the same request or
 * throws IllegalArgumentException with the key of the first rule that fails.
 */
package app.superchat.messaging

import kotlinx.serialization.Serializable

/**
 * One MLS control payload from the sender's device, fanned out to each recipient device.
 */
@Serializable
data class PublishMlsControlMessageRequest(
    val senderDeviceId: String,
    val recipientDeviceIds: List<String>,
    val payload: String,
) {
    fun requireValid(): PublishMlsControlMessageRequest = also {
        require(senderDeviceId.isNotBlank()) { "mls_sender_device_invalid" }
        // Duplicate recipient ids are not rejected here.
        require(recipientDeviceIds.isNotEmpty() && recipientDeviceIds.none(String::isBlank)) { "mls_recipient_devices_invalid" }
        require(payload.isNotBlank()) { "mls_control_payload_invalid" }
    }
}
