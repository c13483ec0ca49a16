/*
 * Serializable report detail: a summary plus reporter comment and evidence, which default to null
 * and empty when omitted.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class ModerationReportDetailDto(
    val summary: ModerationReportSummaryDto,
    val reporterComment: String? = null,
    val evidence: List<ModerationEvidenceDto> = emptyList(),
)
