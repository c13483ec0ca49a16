/*
 * Serializable record of an attachment's clientUploadId, kind, file name, content type, size in
 * bytes and base64url SHA-256 string.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class CreateAttachmentUploadRequest(
    val clientUploadId: String,
    val kind: AttachmentKind,
    val fileName: String,
    val contentType: String,
    val sizeBytes: Long,
    val sha256Base64Url: String,
)
