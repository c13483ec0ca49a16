/*
 * Two access modes whose serialized names differ from the Kotlin constant names.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TenantAccessMode {
    @SerialName("open") Open,
    @SerialName("invite_only") InviteOnly
}
