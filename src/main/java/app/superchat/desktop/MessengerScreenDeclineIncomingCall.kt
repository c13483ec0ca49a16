/*
 * Serves as both the decline button and the outside-dismiss action, so closing the incoming-call
 * dialog in any way declines the call.
 */
package app.superchat.desktop

/**
 * Callback that declines the incoming call through the controller.
 */
internal class MessengerScreenDeclineIncomingCall(
    private val controller: DesktopController,
) : () -> Unit {
    override fun invoke() {
        controller.declineIncomingCall()
    }
}
