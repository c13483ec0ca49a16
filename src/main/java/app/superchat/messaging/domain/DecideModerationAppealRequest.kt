/*
 * Serializable pair of a moderation decision and a required, non-null reason code.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class DecideModerationAppealRequest(
    val decision: ModerationDecision,
    val reasonCode: String,
)
