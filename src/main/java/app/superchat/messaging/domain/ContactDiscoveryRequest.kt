/*
 * Serializable request grouping candidate contacts under a requestId; deviceId may be omitted and
 * then defaults to null.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class ContactDiscoveryRequest(
    val requestId: String,
    val contacts: List<ContactDiscoveryCandidate>,
    val deviceId: String? = null,
)
