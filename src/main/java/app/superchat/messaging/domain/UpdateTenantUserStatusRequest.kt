package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/**
 * Property names become the JSON keys, so renaming either changes the payload.
 */
@Serializable
/** Payload sent to disable or re-enable a tenant user account. */
data class UpdateTenantUserStatusRequest(
    val enabled: Boolean,
    val reasonCode: String,
)
