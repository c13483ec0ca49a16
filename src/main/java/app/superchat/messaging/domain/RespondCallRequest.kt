/*
 * Serializable request body carrying a single CallAction value, encoded under the key action.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class RespondCallRequest(
    val action: CallAction,
)
