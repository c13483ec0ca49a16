/*
 * Request body that names the one message to mark delivered.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class MarkDeliveredRequest(val messageId: String)
