package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/**
 * Pairs a safety report with its reporter; reviewerUserId may be omitted when decoding, defaulting
 * to null.
 */
@Serializable
data class ModerationReportSummaryDto(
    val report: SafetyReportDto,
    val reporterUserId: String,
    val reviewerUserId: String? = null,
    val updatedAt: String,
)
