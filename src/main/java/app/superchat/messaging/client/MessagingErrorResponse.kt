/*
 * Serializable error body whose code defaults to null when the field is absent.
 */
package app.superchat.messaging.client

import kotlinx.serialization.Serializable

@Serializable
internal data class MessagingErrorResponse(
    val code: String? = null,
)
