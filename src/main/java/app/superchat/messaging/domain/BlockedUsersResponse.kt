/*
 * Wrapper that carries the blocked users under a users field.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class BlockedUsersResponse(val users: List<BlockedUserDto>)
