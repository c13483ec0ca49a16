package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/**
 * The per-tenant user identity summary.
 */
@Serializable
data class TenantUserDto(
    val userId: String,
    val displayName: String,
    val status: TenantUserStatus,
    val firstSeenAt: String,
    val lastSeenAt: String,
    val disabledAt: String? = null,
)
