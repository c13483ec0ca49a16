package app.superchat.desktop

/**
 * Callback that signs out through the controller, like the other sign-out callback.
 */
private class MessengerScreen11OtherSignOut(
    private val controller: DesktopController,
) : () -> Unit {
    override fun invoke() {
        controller.signOut()
    }
}
