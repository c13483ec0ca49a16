/*
 * Defines one serializable envelope for realtime room events, in which the type string tells which
 * optional payload fields carry data while the rest keep their null, false or empty defaults.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/**
 * Every field except type and roomId has a default, so an event can be built with only the payload
 * its type needs.
 */
@Serializable
data class RealtimeEvent(
    val type: String,
    val roomId: String,
    val message: MessageDto? = null,
    val userId: String? = null,
    val displayName: String? = null,
    val typing: Boolean = false,
    val messageId: String? = null,
    val call: CallSessionDto? = null,
    val callInvitationId: String? = null,
    val callExpiresAt: String? = null,
    val callExpiresAtEpochSeconds: Long? = null,
    val callAction: String? = null,
    val initiatorUserId: String? = null,
    val initiatorDisplayName: String? = null,
    val room: RoomDto? = null,
    val members: List<MemberDto> = emptyList()
) {
    /**
     * These are the known values for type, but type is a plain String, so values outside this set
     * are not rejected.
     */
    companion object {
        const val TypeMessage = "message"
        const val TypeTyping = "typing"
        const val TypeRead = "read"
        const val TypeDelivered = "delivered"
        const val TypeMessageUpdated = "message_updated"
        const val TypeMessageDeleted = "message_deleted"
        const val TypeReactionUpdated = "reaction_updated"
        const val TypeCallInvite = "call_invite"
        const val TypeCallResponse = "call_response"
        const val TypeRoomChanged = "room_changed"
        const val TypeError = "error"
    }
}
