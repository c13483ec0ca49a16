/*
 * Serializable data class that pairs a lookup identifier with a phone number, both kept as plain
 * strings.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class ContactDiscoveryCandidate(
    val lookupId: String,
    val phoneNumber: String,
)
