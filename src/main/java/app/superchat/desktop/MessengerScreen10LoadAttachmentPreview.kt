/*
 * Adapts DesktopController.loadAttachmentPreview to an (AttachmentDto) -> Unit callback, which
 * passes each attachment to the controller unchanged.
 */
package app.superchat.desktop

import app.superchat.messaging.domain.AttachmentDto

private class MessengerScreen10LoadAttachmentPreview(
    private val controller: DesktopController,
) : (AttachmentDto) -> Unit {
    override fun invoke(attachment: AttachmentDto) {
        controller.loadAttachmentPreview(attachment)
    }
}
