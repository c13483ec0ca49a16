/*
 * Serializable wrapper holding the list of contact discovery matches.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class ContactDiscoveryResponse(
    val matches: List<ContactDiscoveryMatch>,
)
