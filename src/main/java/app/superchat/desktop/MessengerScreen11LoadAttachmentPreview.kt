/*
 * Exposes DesktopController.loadAttachmentPreview as an (AttachmentDto) -> Unit function,
 * forwarding every attachment it receives to the controller.
 */
package app.superchat.desktop

import app.superchat.messaging.domain.AttachmentDto

private class MessengerScreen11LoadAttachmentPreview(
    private val controller: DesktopController,
) : (AttachmentDto) -> Unit {
    override fun invoke(attachment: AttachmentDto) {
        controller.loadAttachmentPreview(attachment)
    }
}
