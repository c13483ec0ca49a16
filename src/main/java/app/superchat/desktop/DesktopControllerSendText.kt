/*
 * Sends a text message to a room and adds the result to state. The draft is cleared only if it was
 * not edited while the send ran, and the room's send guard is released in every outcome.
 */
package app.superchat.desktop

import app.superchat.SuperchatAction
import app.superchat.messaging.domain.SendMessageRequest

import java.util.UUID
import java.util.concurrent.CancellationException

internal suspend fun DesktopController.sendTextMessage(
    roomId: String,
    normalized: String,
    text: String,
) {
    try {
        // The normalized text is sent, while the raw text is what gets compared with the draft
        // afterwards.
        val sent =
            rest.send(roomId, SendMessageRequest(clientMessageId = "desktop-${UUID.randomUUID()}", text = normalized))
        dispatch(SuperchatAction.ReceiveMessage(sent))
        val current = state.value.drafts[roomId].orEmpty()
        dispatch(SuperchatAction.DraftChanged(roomId, draftAfterSuccessfulSend(current, text)))
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        dispatch(SuperchatAction.Fail(userMessage(error)))
    } finally {
        roomSendGuard.release(roomId)
    }
}

/**
 * A draft still equal to the sent text is cleared; one edited while the send ran keeps the edits.
 */
internal fun draftAfterSuccessfulSend(currentDraft: String, sentText: String): String =
    if (currentDraft == sentText) "" else currentDraft
