/*
 * Saves the authorized sign-in session to the controller's vault.
 */
package app.superchat.desktop

internal suspend fun DesktopController.persistSession(authorized: DesktopOidcSession) {
    vault.save(authorized)
}
