/*
 * Holds one phone-number change request as a serializable record: the old and new number previews,
 * its status and reason code, who created, verified and completed it, and when each step happened.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/**
 * The kotlinx.serialization plugin generates this class's serializer. Because the nullable fields
 * default to null, decoded input may leave them out. Some times are strings and others are
 * epoch-second longs.
 */
@Serializable
data class PhoneRecoveryDto(
    val requestId: String,
    val subjectUserId: String,
    val oldPhonePreview: String,
    val newPhonePreview: String,
    val status: PhoneRecoveryStatus,
    val reasonCode: String,
    val createdByUserId: String,
    val createdAt: String,
    val verificationExpiresAtEpochSeconds: Long,
    val verifiedByUserId: String? = null,
    val completedByUserId: String? = null,
    val verifiedAt: String? = null,
    val coolingUntilEpochSeconds: Long? = null,
    val completedAt: String? = null,
    val cancelledAt: String? = null,
)
