/*
 * Carries an attachment object's size, content type and digest, with optional image dimensions and
 * thumbnail details.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/**
 * The nullable fields default to null, so serialized input may omit them.
 */
@Serializable
data class AttachmentObjectVerification(
    val sizeBytes: Long,
    val contentType: String,
    val sha256Base64Url: String,
    val width: Int? = null,
    val height: Int? = null,
    val thumbnailContentType: String? = null,
    val thumbnailSizeBytes: Long? = null,
)
