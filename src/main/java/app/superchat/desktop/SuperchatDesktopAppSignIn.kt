/*
 * A zero-argument callback that calls controller.signIn() every time it is invoked.
 */
package app.superchat.desktop

internal class SuperchatDesktopAppSignIn(
    private val controller: DesktopController,
) : () -> Unit {
    override fun invoke() {
        controller.signIn()
    }
}
