/*
 * Request body that names the one message to mark read.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class MarkReadRequest(val messageId: String)
