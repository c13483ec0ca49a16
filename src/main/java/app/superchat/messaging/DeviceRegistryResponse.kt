/*
 * Serialized wrapper that carries the device registry under a devices field.
 */
package app.superchat.messaging

import kotlinx.serialization.Serializable

@Serializable
data class DeviceRegistryResponse(val devices: List<DeviceRegistryEntryDto>)
