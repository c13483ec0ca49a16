/*
 * Wraps DesktopController.openAttachment as an (AttachmentDto) -> Unit callback that passes each
 * attachment straight to the controller.
 */
package app.superchat.desktop

import app.superchat.messaging.domain.AttachmentDto

private class MessengerScreen10OpenAttachment(
    private val controller: DesktopController,
) : (AttachmentDto) -> Unit {
    override fun invoke(attachment: AttachmentDto) {
        controller.openAttachment(attachment)
    }
}
