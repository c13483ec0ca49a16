/*
 * Serializable payload pairing a target user id with the MemberRole to assign.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class UpdateRoomMemberRoleRequest(
    val userId: String,
    val role: MemberRole,
)
