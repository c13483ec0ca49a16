/*
 * Serializable request to create a room: its kind, optional title (omittable when decoding) and
 * initial members.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class CreateRoomRequest(
    val kind: RoomKind,
    val title: String? = null,
    val members: List<MemberSeed>,
)
