/*
 * Serializable discoverable flag, where updatedAt becomes null when the field is omitted.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class PhoneDiscoveryPrivacyDto(
    val discoverable: Boolean,
    val updatedAt: String? = null,
)
