/*
 * A caller that gets true from tryAcquire must later call release for that room, or the room stays
 * blocked for later sends.
 */
package app.superchat.desktop

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Holds the rooms with a send in flight, so each room has at most one at a time.
 */
internal class RoomSendGuard {
    private val active = MutableStateFlow<Set<String>>(emptySet())
    val activeRoomIds: StateFlow<Set<String>> = active.asStateFlow()

    /**
     * True when the room was free and is now held; false while another send holds it.
     */
    fun tryAcquire(roomId: String): Boolean {
        // update may rerun the lambda under contention, so acquired is set again on each attempt
        // and reflects the one that commits. Adding an id that is already present leaves the set
        // unchanged.
        var acquired = false
        active.update { rooms ->
            acquired = roomId !in rooms
            rooms + roomId
        }
        return acquired
    }

    fun release(roomId: String) = active.update { it - roomId }
}
