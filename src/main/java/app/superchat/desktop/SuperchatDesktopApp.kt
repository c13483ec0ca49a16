/*
 * The top-level composable follows the controller's state flow. It shows the messenger once a
 * display name is known, and otherwise a centred sign-in screen with a spinner while loading.
 * Clicks go to remembered callback objects, and ErrorDialog is the error dialog both screens
 * share.
 */
package app.superchat.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The sign-in screen while nobody is signed in, the messenger after. */
@Composable
internal fun SuperchatDesktopApp(controller: DesktopController) {
    // Every state emission recomposes the app, which switches screens as soon as localDisplayName
    // changes between null and a value.
    val state by controller.state.collectAsState()
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            if (state.localDisplayName != null) {
                MessengerScreen(controller, state)
            } else {
                Column(
                    Modifier.fillMaxSize().padding(32.dp),
                    verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Image(painterResource("pepper-relay.svg"), null, Modifier.size(72.dp))
                    Text("superchat", fontSize = 32.sp, fontWeight = FontWeight.Bold)
                    // While loading, the sign-in button is hidden, so sign-in cannot be started
                    // twice from here.
                    if (state.isLoading) {
                        CircularProgressIndicator()
                    } else {
                        Button(onClick = remember(controller) { SuperchatDesktopAppSignIn(controller) }) { Text("Войти") }
                    }
                }
                // The sign-in screen's error dialog has its own clear callback; the messenger
                // screen shows a separate one.
                state.errorMessage?.let { ErrorDialog(it, remember(controller) { SuperchatDesktopAppClearError(controller) }) }
            }
        }
    }
}

@Composable
internal fun ErrorDialog(message: String, onDismiss: () -> Unit) {
    // Both a click outside and the close button call onDismiss, so the caller decides what
    // clearing means.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Ошибка") },
        text = { Text(message) },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Закрыть") } },
    )
}
