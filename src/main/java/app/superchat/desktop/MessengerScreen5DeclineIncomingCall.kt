package app.superchat.desktop

/**
 * Callback that declines the incoming call through the controller.
 */
private class MessengerScreen5DeclineIncomingCall(
    private val controller: DesktopController,
) : () -> Unit {
    override fun invoke() {
        controller.declineIncomingCall()
    }
}
