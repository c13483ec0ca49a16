/*
 * Turns DesktopController.openAttachment into an (AttachmentDto) -> Unit callback that hands each
 * attachment to the controller.
 */
package app.superchat.desktop

import app.superchat.messaging.domain.AttachmentDto

private class MessengerScreen11OpenAttachment(
    private val controller: DesktopController,
) : (AttachmentDto) -> Unit {
    override fun invoke(attachment: AttachmentDto) {
        controller.openAttachment(attachment)
    }
}
