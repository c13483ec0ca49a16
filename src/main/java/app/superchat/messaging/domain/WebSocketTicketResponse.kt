package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

/**
 * Both fields lack defaults, so a response missing either fails to decode.
 */
@Serializable
/** Ticket returned to authorize a WebSocket connection, with its expiry time. */
data class WebSocketTicketResponse(
    val ticket: String,
    val expiresAtEpochSeconds: Long,
)
