/*
 * Handles an incoming message by sending a delivery receipt, ignoring any failure, then a read
 * receipt only when canMarkSelectedRoomRead still allows it. Rooms resync after a successful read,
 * or when the message was visible on arrival but no longer is.
 */
package app.superchat.desktop

import app.superchat.messaging.domain.MessageDto

private class RealtimeReadReceipt(
    private val message: MessageDto,
    private val controller: DesktopController,
    private val visibleForMessage: Boolean,
) {
    suspend operator fun invoke() {
        // A failed delivery receipt does not stop the read receipt check.
        runCatching { controller.rest.markDelivered(message.roomId, message.id) }
        // State is read after the delivery call returns, so a room switch made in the meantime is
        // taken into account.
        val stillVisible = canMarkSelectedRoomRead(
            true,
            message.roomId,
            controller.state.value.selectedRoomId,
            controller.conversationActuallyVisible,
        )
        if (!stillVisible) {
            if (visibleForMessage) controller.requestRoomsSynchronization()
            return
        }
        val read = runCatching { controller.rest.markRead(message.roomId, message.id) }
        if (read.isSuccess) controller.requestRoomsSynchronization()
    }
}

internal suspend fun notifyIncomingMessage(
    message: MessageDto,
    controller: DesktopController,
    conversationVisible: Boolean,
) = RealtimeReadReceipt(message, controller, conversationVisible)()
