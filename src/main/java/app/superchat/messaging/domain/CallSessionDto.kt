/*
 * Carries what a client needs to join a room's call: provider, conference id, join URLs, media and
 * optional invitation.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/**
 * Fields with default values may be missing from decoded input, so media then falls back to Video.
 */
@Serializable
data class CallSessionDto(
    val roomId: String,
    val roomKind: RoomKind,
    val provider: String,
    val conferenceId: String,
    val appJoinUrl: String,
    val webJoinUrl: String,
    val webRtcUrl: String? = null,
    val media: CallMedia = CallMedia.Video,
    val invitationId: String? = null,
)
