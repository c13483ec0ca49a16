/*
 * Serializable blocked-user entry with an id, a display name and a creation time held as a plain
 * string.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class BlockedUserDto(
    val userId: String,
    val displayName: String,
    val createdAt: String,
)
