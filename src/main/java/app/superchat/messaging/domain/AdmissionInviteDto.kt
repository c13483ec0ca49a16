/*
 * Carries one admission invitation as a kotlinx-serializable value.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/**
 * Expiry is stored as epoch seconds, while the creation and acceptance times are strings; nullable
 * fields left out of the input decode as null.
 */
@Serializable
data class AdmissionInviteDto(
    val invitationId: String,
    val codePreview: String,
    val phonePreview: String? = null,
    val status: String,
    val createdByUserId: String,
    val createdAt: String,
    val expiresAtEpochSeconds: Long,
    val acceptedSubjectId: String? = null,
    val acceptedAt: String? = null,
)
