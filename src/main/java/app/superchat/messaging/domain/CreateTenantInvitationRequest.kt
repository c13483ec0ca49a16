/*
 * Serializable invitation request whose expiry defaults to 604800 seconds, which is seven days.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class CreateTenantInvitationRequest(
    val targetUserId: String,
    val displayName: String,
    val expiresInSeconds: Long = 7 * 24 * 60 * 60,
)
