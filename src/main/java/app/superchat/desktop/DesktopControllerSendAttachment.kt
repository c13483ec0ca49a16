/*
 * Uploads a local file to a room and posts it as a message. The file is read on the IO dispatcher,
 * its name and content type are checked, and its SHA-256 digest is computed. An upload is then
 * created, the bytes are sent, the upload is completed, and a message referencing the attachment
 * id is sent. Failures other than cancellation are reported as a Fail action.
 */
package app.superchat.desktop

import app.superchat.SuperchatAction
import app.superchat.messaging.domain.AttachmentDto
import app.superchat.messaging.domain.CreateAttachmentUploadRequest
import app.superchat.messaging.domain.SendMessageRequest

import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DesktopController.sendAttachmentFile(path: Path, roomId: String) {
    dispatch(SuperchatAction.SetLoading(true))
    try {
        val bytes = withContext(Dispatchers.IO) { readAttachmentBytes(path) }
        // Caps the name at 255 UTF-16 characters before it is checked and sent.
        val fileName = path.fileName.toString().take(255)
        // A failed require throws IllegalArgumentException, which the Throwable handler turns into
        // a Fail action carrying this key.
        require(fileName.none { it.isISOControl() || it == '/' || it == '\\' }) {
            "desktop_attachment_name_invalid"
        }
        // Parameters are dropped, so "text/plain; charset=utf-8" becomes "text/plain". When
        // probing yields null, the type is guessed from the file name.
        val declaredType = Files.probeContentType(path)?.substringBefore(';')?.lowercase()
            ?: DesktopController.fallbackContentType(fileName)
        require(declaredType in DesktopController.AllowedContentTypes) { "desktop_attachment_type_invalid" }
        val kind =
            DesktopController.attachmentKind(declaredType)
        // The 32-byte SHA-256 digest encodes to 43 URL-safe characters without padding.
        val digest =
            Base64.getUrlEncoder()
                .withoutPadding()
                .encodeToString(
                    MessageDigest
                        .getInstance("SHA-256")
                        .digest(bytes),
                )
        val upload =
            rest.createAttachmentUpload(
                roomId,
                CreateAttachmentUploadRequest(
                    clientUploadId = "desktop-upload-${UUID.randomUUID()}",
                    kind = kind,
                    fileName = fileName,
                    contentType = declaredType,
                    sizeBytes = bytes.size.toLong(),
                    sha256Base64Url = digest,
                ),
            )
        // The message can reference the attachment only after its bytes are uploaded and the
        // upload is completed.
        rest.uploadAttachment(upload, bytes)
        rest.completeAttachmentUpload(roomId, upload.attachmentId)
        val sent =
            rest.send(
                roomId,
                SendMessageRequest(
                    clientMessageId = "desktop-${UUID.randomUUID()}",
                    attachments =
                        listOf(
                            AttachmentDto(
                                id = upload.attachmentId,
                                kind = kind,
                                fileName = fileName,
                                contentType = declaredType,
                                sizeBytes = bytes.size.toLong(),
                                "",
                            ),
                        ),
                ),
            )
        // Wipe the file contents from memory once the message is sent.
        bytes.fill(0)
        dispatch(SuperchatAction.ReceiveMessage(sent))
        dispatch(SuperchatAction.SetLoading(false))
    } catch (error: CancellationException) {
        // Rethrown so that coroutine cancellation propagates instead of being shown as an error.
        throw error
    } catch (error: Throwable) {
        dispatch(SuperchatAction.Fail(userMessage(error)))
    }
}
