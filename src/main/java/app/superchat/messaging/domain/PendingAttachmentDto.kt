/*
 * Serializable record of one pending attachment upload: room, uploader, file metadata, hash and
 * expiry, plus readiness, lifecycle status, optional message link, dimensions and thumbnail
 * details.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/**
 * Under kotlinx.serialization, defaulted properties may be absent from input, and by default are
 * omitted from output when equal to their defaults.
 */
@Serializable
data class PendingAttachmentDto(
    val attachmentId: String,
    val roomId: String,
    val uploaderUserId: String,
    val clientUploadId: String,
    val kind: AttachmentKind,
    val fileName: String,
    val contentType: String,
    val sizeBytes: Long,
    val sha256Base64Url: String,
    val expiresAtEpochSeconds: Long,
    val ready: Boolean = false,
    val messageId: String? = null,
    val lifecycleStatus: AttachmentUploadStatus = AttachmentUploadStatus.Pending,
    val width: Int? = null,
    val height: Int? = null,
    val thumbnailReady: Boolean = false,
    val thumbnailContentType: String? = null,
    val thumbnailSizeBytes: Long? = null,
)
