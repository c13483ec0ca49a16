/*
 * Serializable pairing of one RoomDto with a list of MemberDto entries, encoded as room and
 * members.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class RoomDetailsDto(
    val room: RoomDto,
    val members: List<MemberDto>,
)
