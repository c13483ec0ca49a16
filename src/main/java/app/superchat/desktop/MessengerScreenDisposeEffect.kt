/*
 * When its DisposableEffect leaves composition, it sends false for both conversation surface
 * visibility flags to the controller.
 */
package app.superchat.desktop

import androidx.compose.runtime.DisposableEffectResult

internal class MessengerScreenDisposeEffect(
    private val controller: DesktopController,
) : DisposableEffectResult {
    override fun dispose() {
        controller.updateConversationSurfaceVisibility(false, false)
    }
}
