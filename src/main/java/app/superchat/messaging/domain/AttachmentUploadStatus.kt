/*
 * Five serializable upload states, encoded by constant name, so renaming a constant changes its
 * serialized form.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
enum class AttachmentUploadStatus {
    Pending,
    Ready,
    Bound,
    Rejected,
    Deleting,
}
