/*
 * Serializable reaction payload; when decoding input lacks reacted, it defaults to true.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class ToggleReactionRequest(
    val emoji: String,
    val reacted: Boolean = true,
)
