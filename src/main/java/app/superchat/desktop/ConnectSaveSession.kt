/*
 * Persists the given refreshed session through the controller's vault save call.
 */
package app.superchat.desktop

private class ConnectSaveSession(
    private val controller: DesktopController,
    private val refreshed: DesktopOidcSession,
) {
    suspend operator fun invoke() {
        controller.vault.save(refreshed)
    }
}
