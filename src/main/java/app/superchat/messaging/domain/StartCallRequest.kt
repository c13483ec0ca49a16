/*
 * Serializable payload for starting a call; media falls back to CallMedia.Video when absent.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
data class StartCallRequest(
    val media: CallMedia = CallMedia.Video,
)
