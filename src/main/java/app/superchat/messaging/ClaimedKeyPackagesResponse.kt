package app.superchat.messaging

import kotlinx.serialization.Serializable

/**
 * keyPackages maps each device id of the room to the one key package claimed for it.
 */
@Serializable
data class ClaimedKeyPackagesResponse(
    val claimId: String,
    val keyPackages: Map<String, String>,
)
