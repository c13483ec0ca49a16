/*
 * Serializable push event record tying an event to a room; messageId may be null.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class PushEventDto(
    val eventId: String,
    val type: String,
    val roomId: String,
    val messageId: String?,
    val createdAt: String,
)
