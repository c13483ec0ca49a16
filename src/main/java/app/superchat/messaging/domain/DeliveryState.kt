/*
 * Serializable delivery states, encoded by kotlinx.serialization as their constant names by
 * default.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
enum class DeliveryState {
    Sending,
    Sent,
    Delivered,
    Read,
    Failed,
}
