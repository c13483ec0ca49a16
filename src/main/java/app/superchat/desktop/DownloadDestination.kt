/*
 * Saves attachment bytes under the user's Downloads/superchat folder, creating it if needed, and
 * returns the written file's path.
 */
package app.superchat.desktop

import app.superchat.messaging.domain.AttachmentDto
import java.nio.file.Files
import java.nio.file.Path

private class DownloadDestination(
    private val attachment: AttachmentDto,
    private val bytes: ByteArray,
) {
    suspend operator fun invoke(): Path {
        val home = System.getProperty("user.home")
        val directory = Path.of(home, "Downloads", "superchat")
        Files.createDirectories(directory)
        val safeName = DesktopController.UnsafeFileName.replace(attachment.fileName, "_").take(180)
        // For example, id abcdefghijklmnop and name a.pdf give abcdefghijkl-a.pdf.
        val target = directory.resolve("${attachment.id.take(12)}-$safeName")
        // With default options, an existing file of that name is overwritten.
        Files.write(target, bytes)
        return target
    }
}

internal suspend fun attachmentDestination(attachment: AttachmentDto, bytes: ByteArray): Path =
    DownloadDestination(attachment, bytes)()
