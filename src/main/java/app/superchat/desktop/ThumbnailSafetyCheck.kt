package app.superchat.desktop

import app.superchat.messaging.domain.AttachmentDto
import app.superchat.messaging.domain.AttachmentKind
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO

private class ThumbnailSafetyCheck(
    private val bytes: ByteArray,
) {
    /**
     * Returns the result of isSafeAttachmentThumbnail for the held bytes.
     */
    suspend operator fun invoke(): Boolean = isSafeAttachmentThumbnail(bytes)
}

private const val MaxThumbnailBytes = 2 * 1024 * 1024
private const val MaxThumbnailSide = 2_048

/**
 * Only image attachments of an allowed type have a server thumbnail worth requesting.
 */
internal fun isAttachmentThumbnailCandidate(attachment: AttachmentDto): Boolean =
    attachment.kind == AttachmentKind.Image && attachment.contentType in DesktopController.AllowedContentTypes

/**
 * True only for bytes that decode as a JPEG or PNG of at most 2 MiB and 2,048 pixels a side. The
 * size is read from the header before the image is decoded; any decoding error gives false.
 */
internal fun isSafeAttachmentThumbnail(bytes: ByteArray): Boolean = runCatching {
    if (bytes.isEmpty() || bytes.size > MaxThumbnailBytes) return false
    ImageIO.createImageInputStream(ByteArrayInputStream(bytes)).use { input ->
        val reader = ImageIO.getImageReaders(input).asSequence().firstOrNull() ?: return false
        try {
            reader.input = input
            reader.formatName.lowercase() in setOf("jpeg", "png") &&
                reader.getWidth(0) in 1..MaxThumbnailSide &&
                reader.getHeight(0) in 1..MaxThumbnailSide &&
                reader.read(0) != null
        } finally {
            reader.dispose()
        }
    }
}.getOrDefault(false)
