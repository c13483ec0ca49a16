/*
 * Serializable enum of four room kinds; by default each is encoded as its constant name.
 */
package app.superchat.messaging.domain

import kotlinx.serialization.Serializable

@Serializable
enum class RoomKind {
    Direct,
    Group,
    Bot,
    Hotline,
}
