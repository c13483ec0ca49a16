/*
 * Serializable record of one safety report aimed at either a user or a message.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/**
 * When input omits them, roomId and messageId decode as null and status as Submitted.
 */
@Serializable
data class SafetyReportDto(
    val reportId: String,
    val category: SafetyReportCategory,
    val targetKind: SafetyReportTargetKind,
    val targetUserId: String,
    val roomId: String? = null,
    val messageId: String? = null,
    val status: SafetyReportStatus = SafetyReportStatus.Submitted,
    val createdAt: String
)
