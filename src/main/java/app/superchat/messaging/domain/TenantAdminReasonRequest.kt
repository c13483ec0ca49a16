/*
 * Holds a single reason code string in an object that kotlinx.serialization can encode and decode.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class TenantAdminReasonRequest(
    val reasonCode: String,
)
