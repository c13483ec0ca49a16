/*
 * Renders one chat-list row for a lazy-list index. It takes the room at that index and reads its
 * members and selection from the shared SuperchatState. It gets the unread count from the room and
 * hands all of these to RoomRow with a remembered click handler. First it fills in the composer's
 * changed flags for the item scope and index. When those flags and the composer allow it, the
 * whole group is skipped.
 */
package app.superchat.desktop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.FunctionKeyMeta

import app.superchat.SuperchatState
import app.superchat.messaging.domain.RoomDto

/**
 * Captures the list, state, layout flag and open callback once, then is invoked per index, so
 * items must be the list that the lazy list counts.
 */
private class ChatListItemContent(
    private val items: List<Any?>,
    private val state: SuperchatState,
    private val compact: Boolean,
    private val onOpenRoom: (String) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    @Composable
    @FunctionKeyMeta(key = 802480018, startOffset = 8824, endOffset = 8862)
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var changed = changed
        // When the caller left the scope bits unset, the composer is asked: 0x4 if the scope
        // differs from last time, otherwise 0x2.
        if (changed and 0x6 == 0) {
            changed = changed or
                if (composer.changed(itemScope)) 0x4 else 0x2
        }
        if (changed and 0x30 == 0) {
            changed = changed or
                if (composer.changed(index)) 0x20 else 0x10
        }
        // The body runs unless the masked bits equal 0x92. For example, changed = 0x92 (scope and
        // index unchanged, 0x80 set, 0x1 clear) lets the composer skip.
        if (composer.shouldExecute(changed and 0x93 != 0x92, changed and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    key = 802480018,
                    dirty1 = changed,
                    dirty2 = -1,
                    info = "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // Throws if index is outside items or if the item there is not a RoomDto.
            val room = items[index] as RoomDto
            composer.startReplaceGroup(-529880916)
            sourceInformation(composer, "CN(room)*547@23947L23,540@23585L404:DesktopUi.kt#rge2h8")
            RoomRow(
                room = room,
                members = state.roomMembers[room.id].orEmpty(),
                currentUserId = state.signedInUserId,
                compact = compact,
                selected = room.id == state.selectedRoomId,
                unreadCount = room.visibleUnreadCount(),
                // Reuses the cached click handler until the callback or the room changes.
                onClick = run {
                    sourceInformationMarkerStart(composer, -155629062, "CC(remember):DesktopUi.kt#9igjgp")
                    // Non-short-circuit or, so both checks run every time and the remembered slots
                    // stay in the same order.
                    val invalid = composer.changed(onOpenRoom) or composer.changedInstance(room)
                    val cached = composer.rememberedValue()
                    // Composer.Empty means nothing was stored yet, as on the first composition.
                    val handler = if (!invalid && cached != Composer.Empty) {
                        cached as () -> Unit
                    } else {
                        OpenRoomAction(onOpenRoom, room).also { composer.updateRememberedValue(it) }
                    }
                    sourceInformationMarkerEnd(composer)
                    handler
                }
            , composer, 0xe and (0xe and changed shr 0x3))
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
