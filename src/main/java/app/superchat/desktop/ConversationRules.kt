/*
 * Pure predicates that decide when a conversation counts as seen, when the selected room is
 * reloaded or marked read, and when the room list must be fetched again after a message or read
 * event. They hold no state, so callers pass in window, selection and request facts. A null
 * currentUserId makes every message author count as someone else, and no read event matches it.
 */
package app.superchat.desktop

/**
 * The conversation counts as seen only in a focused, unminimised window showing the chats section
 * with nothing covering it.
 */
internal fun isConversationActuallyVisible(
    windowFocused: Boolean,
    windowIconified: Boolean,
    chatsSectionVisible: Boolean,
    blockingOverlayOpen: Boolean,
): Boolean = windowFocused && !windowIconified && chatsSectionVisible && !blockingOverlayOpen

/**
 * Only the hidden-to-visible transition with a room selected loads it again.
 */
internal fun shouldLoadSelectedRoomOnVisibilityReturn(
    wasVisible: Boolean,
    isVisible: Boolean,
    roomSelected: Boolean,
): Boolean = !wasVisible && isVisible && roomSelected

/**
 * A null selection never matches, since requestedRoomId is non-null, and a stale request for the
 * same room also fails.
 */
internal fun isCurrentSelectedRoomRequest(
    requestCurrent: Boolean,
    requestedRoomId: String,
    selectedRoomId: String?,
): Boolean = requestCurrent && requestedRoomId == selectedRoomId

/**
 * Example: a current request for the selected room while the window is minimised gives false until
 * the conversation is visible again.
 */
internal fun canMarkSelectedRoomRead(
    requestCurrent: Boolean,
    requestedRoomId: String,
    selectedRoomId: String?,
    conversationVisible: Boolean,
): Boolean = conversationVisible && isCurrentSelectedRoomRequest(requestCurrent, requestedRoomId, selectedRoomId)

/**
 * An incoming message in a conversation not on screen raises an unread count at once. One shown on
 * screen is synchronized after its read receipt, and the user's own messages change no count.
 */
internal fun requiresImmediateRoomsRefresh(
    authorId: String,
    currentUserId: String?,
    conversationVisible: Boolean,
): Boolean = authorId != currentUserId && !conversationVisible

/**
 * Only the user's own reads, made on this or another device, change the unread counts.
 */
internal fun requiresRoomsRefreshForReadEvent(
    actorUserId: String?,
    currentUserId: String?,
): Boolean = actorUserId != null && actorUserId == currentUserId
