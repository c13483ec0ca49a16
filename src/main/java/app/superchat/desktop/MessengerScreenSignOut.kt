/*
 * Handler for the sidebar exit icon, remembered per controller; each invocation calls signOut
 * again.
 */
package app.superchat.desktop

/**
 * Callback that signs out through the controller; takes no arguments.
 */
internal class MessengerScreenSignOut(
    private val controller: DesktopController,
) : () -> Unit {
    override fun invoke() {
        controller.signOut()
    }
}
