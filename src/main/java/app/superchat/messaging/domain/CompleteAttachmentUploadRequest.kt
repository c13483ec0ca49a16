/*
 * Holds a single attachment identifier in a data class that kotlinx.serialization can encode and
 * decode.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class CompleteAttachmentUploadRequest(val attachmentId: String)
