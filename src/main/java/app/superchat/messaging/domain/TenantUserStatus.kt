/*
 * The states a tenant user can have, each serialized under a lowercase name.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TenantUserStatus {
    @SerialName("active") Active,
    @SerialName("disabled") Disabled,
    @SerialName("erased") Erased,
}
