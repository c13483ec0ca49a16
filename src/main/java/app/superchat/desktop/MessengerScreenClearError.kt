/*
 * Used as the messenger error dialog's dismiss action; both ways of closing share one remembered
 * instance.
 */
package app.superchat.desktop

/**
 * Callback that clears the controller's current error when invoked.
 */
internal class MessengerScreenClearError(
    private val controller: DesktopController,
) : () -> Unit {
    override fun invoke() {
        controller.clearError()
    }
}
