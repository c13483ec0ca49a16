/*
 * Serializable payload pairing a TenantAccessMode with a non-null reason code, both required.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class UpdateTenantAccessModeRequest(
    val accessMode: TenantAccessMode,
    val reasonCode: String,
)
