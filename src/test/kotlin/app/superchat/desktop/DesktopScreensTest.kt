/*
 * Drives the real SuperchatDesktopApp composable against the stubbed backend and checks what a
 * user sees. The tests cover the sign-in error dialog, the room list with unread counts and an
 * incoming call, and a contacts search that opens a direct chat. Each test builds a controller
 * through StubbedDesktop, sets it as content and clicks nodes found by their displayed text.
 * Because controller work and realtime events arrive asynchronously, the tests wait on either the
 * semantics tree or the controller's state.
 */
package app.superchat.desktop

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import app.superchat.messaging.domain.CallMedia
import app.superchat.messaging.domain.SendMessageRequest
import kotlin.test.Test
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

/** The window's content, SuperchatDesktopApp, as main shows it. */
@OptIn(ExperimentalTestApi::class)
class DesktopScreensTest {
    /**
     * Polls the semantics tree for up to 20 s until some node shows [text]; an assertion made
     * right after a click would otherwise race the controller.
     */
    private fun ComposeUiTest.waitForText(text: String) =
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun signInScreenShowsWhySignInFailedUntilTheDialogIsClosed() = StubbedDesktop().use { desktop ->
        // Jobs 1, 2 (no system browser here) and 16.
        val controller = desktop.controller(user = null)
        runComposeUiTest {
            setContent { SuperchatDesktopApp(controller) }
            onNodeWithText("superchat").assertIsDisplayed()
            onNodeWithText("Войти").performClick()
            waitForText("Не удалось выполнить операцию.")
            onNodeWithText("Закрыть").performClick()
            // Closing the dialog must remove the error text entirely and leave the sign-in button.
            onAllNodesWithText("Не удалось выполнить операцию.").assertCountEquals(0)
            onNodeWithText("Войти").assertIsDisplayed()
        }
    }

    @Test
    fun messengerListsRoomsWithUnreadCountsOpensOneAndAnswersACall() = StubbedDesktop().use { desktop ->
        // Jobs 5, 6 and 12 on the screen.
        val room = runBlocking { desktop.directWithAnna().also { desktop.rest("boris").send(it.id, SendMessageRequest("b-1", "Привет!")) } }
        val controller = desktop.controller()
        runComposeUiTest {
            setContent { SuperchatDesktopApp(controller) }
            waitForText("Борис Волков")
            // The socket must be up first, because the call started below reaches the window only
            // as a realtime event.
            waitUntil(timeoutMillis = 20_000) { controller.state.value.realtimeConnected }
            // The room's unread badge.
            onNodeWithText("1").assertIsDisplayed()
            onNodeWithText("Борис Волков").performClick()
            waitForText("Привет!")
            runBlocking { desktop.rest("boris").startCall(room.id, CallMedia.Video) }
            waitForText("Входящий звонок")
            onNodeWithText("Борис Волков: видеозвонок").assertIsDisplayed()
            onNodeWithText("Отклонить").performClick()
            // Declining clears the incoming call without turning it into an active one.
            waitUntil(timeoutMillis = 20_000) { controller.state.value.incomingCall == null }
            assertNull(controller.state.value.activeCall)
        }
    }

    @Test
    fun contactsDialogFindsAUserAndItsRowOpensTheDirectChat() = StubbedDesktop().use { desktop ->
        // Job 11 on the screen: the row is ContactsDialogItemContent.
        val controller = desktop.controller()
        runComposeUiTest {
            setContent { SuperchatDesktopApp(controller) }
            waitUntil(timeoutMillis = 20_000) { controller.state.value.realtimeConnected }
            onNodeWithText("Контакты").performClick()
            // The dialog's only editable field is the search box.
            onNode(hasSetTextAction()).performTextInput("Вера")
            onNodeWithText("Найти").performClick()
            waitForText("Вера Кузнецова")
            onNodeWithText("Вера Кузнецова").performClick()
            waitUntil(timeoutMillis = 20_000) { controller.state.value.selectedRoom?.title == "Вера Кузнецова" }
            // Opening the chat closes the dialog, so its search button is gone.
            onAllNodesWithText("Найти").assertCountEquals(0)
        }
    }
}
