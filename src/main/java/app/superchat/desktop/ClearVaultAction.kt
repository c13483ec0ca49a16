/*
 * Empties the controller's vault by delegating to its clear call.
 */
package app.superchat.desktop

private class ClearVaultAction(
    private val controller: DesktopController,
) {
    suspend operator fun invoke() {
        controller.vault.clear()
    }
}
