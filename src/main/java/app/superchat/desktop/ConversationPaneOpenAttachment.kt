/*
 * Attachment callback that passes each attachment straight to the controller's openAttachment
 * method.
 */
package app.superchat.desktop

import app.superchat.messaging.domain.AttachmentDto

internal class ConversationPaneOpenAttachment(
    private val controller: DesktopController,
) : (AttachmentDto) -> Unit {
    override fun invoke(attachment: AttachmentDto) = controller.openAttachment(attachment)
}
