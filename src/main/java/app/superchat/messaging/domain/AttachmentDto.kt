/*
 * Attachment metadata; the checksum field has a default, so the JSON may omit it.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class AttachmentDto(
    val id: String,
    val kind: AttachmentKind,
    val fileName: String,
    val contentType: String,
    val sizeBytes: Long,
    val sha256Base64Url: String = "",
)
