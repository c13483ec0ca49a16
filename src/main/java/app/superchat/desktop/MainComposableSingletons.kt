/*
 * Builds the app's single window around one DesktopController that lasts as long as the
 * composition. The controller's state counts as signed in when its local display name is non-null.
 * That flag switches the title, size, minimum size and resizability between the sign-in and
 * messenger layouts. AWT listeners on the window report focus and minimized status back to the
 * controller.
 */
package app.superchat.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.rememberWindowState
import java.awt.Frame
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

internal object MainComposableSingletons {
    val applicationContent: @Composable (ApplicationScope.() -> Unit) = {
        val controller = remember { DesktopController() }
        val state by controller.state.collectAsState()
        val signedIn = state.localDisplayName != null
        val windowState = rememberWindowState(size = AuthWindowSize)
        val title = if (signedIn) "superchat" else "Вход в superchat"

        DisposableEffect(controller) {
            // The controller is created by remember here, so it is closed when the application
            // content leaves the composition.
            onDispose {
                controller.close()
            }
        }

        LaunchedEffect(signedIn) {
            // Reruns only when signedIn flips, and resets placement to Floating before applying
            // the new size.
            windowState.placement = WindowPlacement.Floating
            windowState.size = if (signedIn) MessengerWindowSize else AuthWindowSize
        }

        Window(
            onCloseRequest = ::exitApplication,
            state = windowState,
            title = title,
            icon = painterResource("pepper-relay.svg"),
            resizable = signedIn,
        ) {
            // Set on every recomposition, so the AWT minimum size follows the current layout.
            window.minimumSize = if (signedIn) MessengerMinimumSize else AuthWindowPixels
            val composeWindow = window
            // Keyed on signedIn too, so listeners are re-registered and visibility is republished
            // after each sign-in change.
            DisposableEffect(composeWindow, controller, signedIn) {
                // ICONIFIED is one bit of extendedState, so a window that is both maximized and
                // minimized still counts as minimized.
                fun isMinimized() = composeWindow.extendedState and Frame.ICONIFIED != 0

                fun publishVisibility() {
                    controller.updateWindowVisibility(
                        windowFocused = composeWindow.isFocused,
                        windowMinimized = isMinimized(),
                    )
                }

                val listener = object : WindowAdapter() {
                    override fun windowGainedFocus(event: WindowEvent) =
                        controller.updateWindowVisibility(windowFocused = true, windowMinimized = isMinimized())
                    override fun windowLostFocus(event: WindowEvent) =
                        controller.updateWindowVisibility(windowFocused = false, windowMinimized = isMinimized())
                    override fun windowStateChanged(event: WindowEvent) = publishVisibility()
                }
                composeWindow.addWindowFocusListener(listener)
                composeWindow.addWindowStateListener(listener)
                // Publishes the current status at once, because the listeners only fire on later
                // changes.
                publishVisibility()
                onDispose {
                    composeWindow.removeWindowFocusListener(listener)
                    composeWindow.removeWindowStateListener(listener)
                    // Once the window is gone, report it as unfocused and hidden.
                    controller.updateWindowVisibility(windowFocused = false, windowMinimized = true)
                }
            }
            SuperchatDesktopApp(controller)
        }
    }

}
