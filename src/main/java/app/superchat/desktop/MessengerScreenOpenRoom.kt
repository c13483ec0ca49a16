/*
 * Receives the room argument from a room row's click action and forwards it; no selection logic
 * happens here.
 */
package app.superchat.desktop

/**
 * Callback that passes the room string unchanged to controller.openRoom.
 */
internal class MessengerScreenOpenRoom(
    private val controller: DesktopController,
) : (String) -> Unit {
    override fun invoke(room: String) {
        controller.openRoom(room)
    }
}
