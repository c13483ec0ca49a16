/*
 * Holds one tenant invitation as a serializable value, with timestamps as strings except the
 * expiry, which is epoch seconds.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/**
 * Because acceptedAt has a null default, decoded input may omit it.
 */
@Serializable
data class TenantInvitationDto(
    val invitationId: String,
    val targetUserId: String,
    val displayName: String,
    val status: TenantInvitationStatus,
    val createdByUserId: String,
    val createdAt: String,
    val expiresAtEpochSeconds: Long,
    val acceptedAt: String? = null,
)
