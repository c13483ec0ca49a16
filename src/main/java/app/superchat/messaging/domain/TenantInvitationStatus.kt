/*
 * Lifecycle states of a tenant invitation, carried in JSON as their lowercase SerialName strings.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TenantInvitationStatus {
    @SerialName("pending") Pending,
    @SerialName("accepted") Accepted,
    @SerialName("revoked") Revoked,
    @SerialName("expired") Expired,
}
