package app.superchat.desktop

/**
 * Callback that asks the controller to refresh the room list.
 */
internal class MessengerScreen11RefreshRooms(
    private val controller: DesktopController,
) : () -> Unit {
    override fun invoke() {
        controller.refreshRooms()
    }
}
