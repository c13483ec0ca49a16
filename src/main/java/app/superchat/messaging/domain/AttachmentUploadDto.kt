/*
 * Serializable upload target: an attachment id, an upload URL, an expiry in epoch seconds and a
 * header map.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class AttachmentUploadDto(
    val attachmentId: String,
    val uploadUrl: String,
    val expiresAtEpochSeconds: Long,
    val requiredHeaders: Map<String, String>,
)
