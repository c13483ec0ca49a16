/*
 * Serializable payload whose only field is a new room title string.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class UpdateRoomRequest(
    val title: String,
)
