/*
 * Subprotocol names and ticket prefixes for the current and legacy chat protocols.
 */
package app.superchat.messaging.domain

const val SuperchatWebSocketProtocol = "superchat.chat.v1"
const val SuperchatTicketProtocolPrefix = "superchat.ticket."
const val LegacyPerchWebSocketProtocol = "perch.chat.v1"
const val LegacyPerchTicketProtocolPrefix = "perch.ticket."
