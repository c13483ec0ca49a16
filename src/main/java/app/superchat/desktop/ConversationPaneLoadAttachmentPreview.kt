/*
 * Attachment callback that forwards each attachment to the controller's loadAttachmentPreview
 * method.
 */
package app.superchat.desktop

import app.superchat.messaging.domain.AttachmentDto

internal class ConversationPaneLoadAttachmentPreview(
    private val controller: DesktopController,
) : (AttachmentDto) -> Unit {
    override fun invoke(attachment: AttachmentDto) {
        controller.loadAttachmentPreview(attachment)
    }
}
