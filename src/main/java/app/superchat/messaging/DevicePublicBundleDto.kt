package app.superchat.messaging

import kotlinx.serialization.Serializable

/**
 * What a device publishes for others to encrypt to it: its identity key and MLS key packages.
 */
@Serializable
data class DevicePublicBundleDto(
    val deviceId: String,
    val displayName: String,
    val identityKey: String,
    val keyPackages: List<String>,
)
