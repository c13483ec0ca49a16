/*
 * Attachment categories; with no SerialName given, JSON carries the constant names as written.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
enum class AttachmentKind {
    Image,
    Audio,
    Video,
    Document,
}
