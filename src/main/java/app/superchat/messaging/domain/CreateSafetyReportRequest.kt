/*
 * Carries a safety report's category, target kind, optional target identifiers, context messages
 * and comment for serialization.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/**
 * Fields with defaults are optional when decoding, so absent ids become null and absent context
 * ids an empty list.
 */
@Serializable
data class CreateSafetyReportRequest(
    val category: SafetyReportCategory,
    val targetKind: SafetyReportTargetKind,
    val targetUserId: String? = null,
    val roomId: String? = null,
    val messageId: String? = null,
    val contextMessageIds: List<String> = emptyList(),
    val comment: String? = null,
)
