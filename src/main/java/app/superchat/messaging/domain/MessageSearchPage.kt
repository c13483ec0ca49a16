/*
 * Holds one page of message search hits as a kotlinx-serializable list, keeping the hits in their
 * given order.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class MessageSearchPage(
    val hits: List<MessageSearchHitDto>,
)
