/*
 * One device in the registry; a null revokedAt, the default, is an unrevoked device.
 */
package app.superchat.messaging

import kotlinx.serialization.Serializable

@Serializable
data class DeviceRegistryEntryDto(
    val deviceId: String,
    val displayName: String,
    val createdAt: String,
    val revokedAt: String? = null,
)
