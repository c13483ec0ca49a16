package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/** Push endpoint registration. */
@Serializable
data class RegisterPushEndpointRequest(
    val deviceId: String,
    val provider: PushProvider = PushProvider.Fcm,
    val installationId: String,
    val previewEnabled: Boolean = false
)
