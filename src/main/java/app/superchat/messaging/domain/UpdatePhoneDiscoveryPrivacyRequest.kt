/*
 * Serializable request body with one required discoverable flag and no default value.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class UpdatePhoneDiscoveryPrivacyRequest(
    val discoverable: Boolean,
)
