/*
 * Serializable record of one device's push endpoint: its provider plus two boolean flags.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class PushEndpointDto(
    val deviceId: String,
    val provider: PushProvider,
    val enabled: Boolean,
    val previewEnabled: Boolean,
)
