/*
 * Serializable record holding what a client needs to join a call: provider, room and conference
 * ids, server URL, access token and expiry.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class CallJoinTicketDto(
    val provider: String,
    val roomId: String,
    val conferenceId: String,
    val serverUrl: String,
    val accessToken: String,
    val expiresAtEpochSeconds: Long,
)
