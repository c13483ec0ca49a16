/*
 * Action that passes the captured room's id to onOpenRoom each time it is invoked.
 */
package app.superchat.desktop

import app.superchat.messaging.domain.RoomDto

@Suppress("UNCHECKED_CAST")
internal class OpenRoomAction(
    private val onOpenRoom: (String) -> Unit,
    private val room: RoomDto,
) : (() -> Unit) {
    override fun invoke() {
        onOpenRoom(room.id)
    }
}
