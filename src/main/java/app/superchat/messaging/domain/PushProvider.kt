/*
 * Serializable list of push providers; Fcm is read and written as "fcm".
 */
package app.superchat.messaging.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PushProvider {
    @SerialName("fcm")
    Fcm,
}
