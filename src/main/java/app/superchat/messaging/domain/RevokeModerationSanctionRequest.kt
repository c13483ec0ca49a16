/*
 * Serializable request body holding one reasonCode string, encoded by its property name.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class RevokeModerationSanctionRequest(
    val reasonCode: String,
)
