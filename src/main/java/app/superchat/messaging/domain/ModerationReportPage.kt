/*
 * Serializable page of report summaries; reports has no default, so serialized input must include
 * it.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class ModerationReportPage(
    val reports: List<ModerationReportSummaryDto>,
)
