package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/**
 * One chat as the room list shows it; unreadCount is the server's count for the signed-in user.
 */
@Serializable
data class RoomDto(
    val id: String,
    val kind: RoomKind,
    val title: String,
    val unreadCount: Int = 0,
    val muted: Boolean = false,
) {
    /**
     * The count the list shows: none for a muted room, never below zero.
     */
    fun visibleUnreadCount(): Int = if (muted) 0 else unreadCount.coerceAtLeast(0)
}
