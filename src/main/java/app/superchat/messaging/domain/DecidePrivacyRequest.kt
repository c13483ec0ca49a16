/*
 * Serializable privacy decision whose reasonCode is optional and defaults to null when absent.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class DecidePrivacyRequest(
    val decision: PrivacyAdminDecision,
    val reasonCode: String? = null,
)
