/*
 * Request body with which a requester device claims key packages under a claim id.
 */
package app.superchat.messaging

import kotlinx.serialization.Serializable

@Serializable
data class ClaimKeyPackagesRequest(
    val requesterDeviceId: String,
    val claimId: String,
)
