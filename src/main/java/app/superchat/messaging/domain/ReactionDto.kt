/*
 * Serializable emoji reaction count; reactedByMe becomes false when the input omits it.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class ReactionDto(
    val emoji: String,
    val count: Int,
    val reactedByMe: Boolean = false,
)
