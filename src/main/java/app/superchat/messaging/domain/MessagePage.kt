/*
 * Serializable list of messages with an optional cursor, null by default.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class MessagePage(val messages: List<MessageDto>, val nextCursor: String? = null)
