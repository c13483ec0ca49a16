/*
 * Handler for the sidebar refresh icon, remembered per controller so recomposition keeps the same
 * instance.
 */
package app.superchat.desktop

/**
 * Callback that asks the controller to refresh the room list.
 */
internal class MessengerScreenRefreshRooms(
    private val controller: DesktopController,
) : () -> Unit {
    override fun invoke() {
        controller.refreshRooms()
    }
}
