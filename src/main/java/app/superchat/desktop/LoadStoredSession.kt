/*
 * Returns the vault's stored session, or null when the vault has none.
 */
package app.superchat.desktop

private class LoadStoredSession(
    private val controller: DesktopController,
) {
    suspend operator fun invoke(): DesktopOidcSession? = controller.vault.load()
}
