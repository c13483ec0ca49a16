/*
 * Action that asks the controller to create a direct chat with the given user, then runs
 * onDismiss.
 */
package app.superchat.desktop

import app.superchat.messaging.domain.DirectoryUserDto

@Suppress("UNCHECKED_CAST")
internal class CreateDirectAction(
    private val controller: DesktopController,
    private val user: DirectoryUserDto,
    private val onDismiss: () -> Unit,
) : (() -> Unit) {
    override fun invoke() {
        controller.createDirect(user)
        onDismiss()
    }
}
