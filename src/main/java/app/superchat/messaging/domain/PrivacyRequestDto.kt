/*
 * Carries one privacy request record, with its requester, type, status and timestamps, plus
 * optional scheduling and artifact details.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/**
 * The last four fields default to null, so decoding succeeds when the input leaves them out.
 */
@Serializable
data class PrivacyRequestDto(
    val requestId: String,
    val requesterUserId: String,
    val type: PrivacyRequestType,
    val status: PrivacyRequestStatus,
    val createdAt: String,
    val updatedAt: String,
    val executeAfterEpochSeconds: Long? = null,
    val reasonCode: String? = null,
    val artifactSha256Base64Url: String? = null,
    val artifactSizeBytes: Long? = null
)
