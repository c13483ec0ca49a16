/*
 * Signs out by clearing the session stored in the vault.
 */
package app.superchat.desktop

internal suspend fun DesktopController.clearSession() {
    vault.clear()
}
