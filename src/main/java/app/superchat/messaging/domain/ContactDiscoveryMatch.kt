/*
 * Serializable record pairing a lookupId with a userId and displayName.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class ContactDiscoveryMatch(
    val lookupId: String,
    val userId: String,
    val displayName: String,
)
