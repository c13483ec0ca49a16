/*
 * Wraps a list of RoomDto in one serializable object under the field rooms.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class RoomListResponse(val rooms: List<RoomDto>)
