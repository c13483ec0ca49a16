/*
 * A file-private class: invoking it with no arguments calls signOut on the held controller.
 */
package app.superchat.desktop

/**
 * Callback that signs out through the controller, like the other sign-out callback.
 */
private class MessengerScreenOtherSignOut(
    private val controller: DesktopController,
) : () -> Unit {
    override fun invoke() {
        controller.signOut()
    }
}
