/*
 * Serializable record that pairs a user's id with their display name.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class DirectoryUserDto(
    val userId: String,
    val displayName: String,
)
