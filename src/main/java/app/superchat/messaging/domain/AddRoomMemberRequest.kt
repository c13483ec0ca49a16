/*
 * Serializable value wrapping the single user ID string to add.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class AddRoomMemberRequest(
    val userId: String
)
