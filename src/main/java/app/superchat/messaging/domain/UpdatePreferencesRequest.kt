/*
 * Serializable request carrying one muted flag; without a default, decoding requires the field.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class UpdatePreferencesRequest(
    val muted: Boolean,
)
