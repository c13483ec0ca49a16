/*
 * Invoked by the incoming-call dialog's accept button and remembered once per controller, so the
 * handler stays the same object.
 */
package app.superchat.desktop

/**
 * Callback that accepts the incoming call through the controller.
 */
internal class MessengerScreenAcceptIncomingCall(
    private val controller: DesktopController,
) : () -> Unit {
    override fun invoke() {
        controller.acceptIncomingCall()
    }
}
