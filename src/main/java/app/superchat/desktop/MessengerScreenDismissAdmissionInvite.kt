/*
 * Shared by the code dialog's outside dismissal and its confirm button, so either one closes the
 * code.
 */
package app.superchat.desktop

/**
 * Callback that dismisses the pending admission invite through the controller.
 */
internal class MessengerScreenDismissAdmissionInvite(
    private val controller: DesktopController,
) : () -> Unit {
    override fun invoke() {
        controller.dismissAdmissionInvite()
    }
}
