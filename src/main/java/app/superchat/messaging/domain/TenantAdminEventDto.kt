/*
 * Serializable event record in which subjectUserId and reasonCode decode as null when omitted and
 * every other field is required.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class TenantAdminEventDto(
    val eventId: String,
    val type: String,
    val actorUserId: String,
    val subjectUserId: String? = null,
    val reasonCode: String? = null,
    val occurredAt: String
)
