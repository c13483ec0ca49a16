package app.superchat.messaging

import kotlinx.serialization.Serializable

/**
 * The server's view of the signed-in user; roles hold "superchat_tenant_admin" for tenant admins.
 */
@Serializable
data class MessagingSessionDto(
    val userId: String,
    val displayName: String,
    val roles: List<String> = emptyList(),
)
