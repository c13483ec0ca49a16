/*
 * Carries one status string as a kotlinx.serialization payload.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class StatusResponse(
    val status: String
)
