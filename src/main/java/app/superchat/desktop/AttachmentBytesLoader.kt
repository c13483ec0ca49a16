/*
 * Reads a local file's bytes for attaching, after checking it exists and fits the size limit.
 */
package app.superchat.desktop

import java.nio.file.Files
import java.nio.file.Path

private class AttachmentBytesLoader(
    private val path: Path,
) {
    suspend operator fun invoke(): ByteArray {
        require(Files.isRegularFile(path)) { "desktop_attachment_missing" }
        val size = Files.size(path)
        // A zero-byte file fails here too; the upper bound is inclusive.
        require(size in 1L..DesktopController.MaxAttachmentBytes) { "desktop_attachment_size_invalid" }
        return Files.readAllBytes(path)
    }
}

internal suspend fun readAttachmentBytes(path: Path): ByteArray = AttachmentBytesLoader(path)()
