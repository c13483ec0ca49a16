/*
 * Renders one row of a lazy message list. It picks the message at the given index, treats it as
 * the user's own when its author id equals the signed-in user id, and passes it to MessageBubble
 * with attachment callbacks backed by the controller.
 */
package app.superchat.desktop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import app.superchat.SuperchatState
import app.superchat.messaging.domain.MessageDto

internal class ConversationMessageItem(
    private val messages: List<MessageDto>,
    private val state: SuperchatState,
    private val compact: Boolean,
    private val controller: DesktopController,
    private val attachmentPreviews: Map<String, DesktopAttachmentPreview>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie in 0 until messages.size, or the list lookup throws
        // IndexOutOfBoundsException.
        val message = messages[index]
        val mine = message.authorId == state.signedInUserId
        // remember(controller) keeps the same callback objects across recompositions and only
        // builds new ones when the controller changes.
        MessageBubble(
            message = message,
            mine = mine,
            compact = compact,
            onOpenAttachment = remember(controller) { ConversationPaneOpenAttachment(controller) },
            attachmentPreviews = attachmentPreviews,
            onLoadAttachmentPreview = remember(controller) { ConversationPaneLoadAttachmentPreview(controller) },
        )
    }
}
