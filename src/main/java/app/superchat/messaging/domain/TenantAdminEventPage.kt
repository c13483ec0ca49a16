/*
 * Wraps a list of TenantAdminEventDto values in one object that kotlinx.serialization can encode
 * and decode.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class TenantAdminEventPage(
    val events: List<TenantAdminEventDto>,
)
