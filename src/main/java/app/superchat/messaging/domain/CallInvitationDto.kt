/*
 * Serializable call invitation that ties a call session to its initiator, with timestamps in epoch
 * seconds.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/**
 * The null default on the end time lets decoding accept input that has no end time.
 */
@Serializable
data class CallInvitationDto(
    val invitationId: String,
    val session: CallSessionDto,
    val initiatorUserId: String,
    val initiatorDisplayName: String,
    val createdAtEpochSeconds: Long,
    val expiresAtEpochSeconds: Long,
    val endedAtEpochSeconds: Long? = null,
)
