package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/**
 * A page of tenant users.
 */
@Serializable
data class TenantUserPage(val users: List<TenantUserDto>)
