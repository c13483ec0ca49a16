/*
 * Serializable pairing of a user id with the name shown for them.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class MemberSeed(
    val userId: String,
    val displayName: String,
)
