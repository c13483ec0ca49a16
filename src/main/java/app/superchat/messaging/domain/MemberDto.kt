/*
 * Serializable record of one member's identity, role, join time, mute flag and message markers.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent when decoding; the others are required.
 */
@Serializable
data class MemberDto(
    val userId: String,
    val displayName: String,
    val role: MemberRole = MemberRole.Member,
    val joinedAt: String,
    val muted: Boolean = false,
    val lastDeliveredMessageId: String? = null,
    val lastReadMessageId: String? = null,
)
