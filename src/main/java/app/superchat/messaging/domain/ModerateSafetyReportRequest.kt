/*
 * Serializable moderation input with a decision and an optional reason code.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class ModerateSafetyReportRequest(
    val decision: ModerationDecision,
    val reasonCode: String? = null,
)
