/*
 * Unit tests for the controller's small rules: per-room send locking, refresh conflation, request
 * generations, visibility and read-marking predicates, the draft after a send, session storage and
 * call URLs. Each test drives one helper directly with literal inputs. The expected outcomes
 * therefore read as a truth table of what each rule decides.
 */
package app.superchat.desktop

import app.superchat.messaging.domain.CallMedia
import java.net.URI
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.Rule
import org.junit.rules.TemporaryFolder

class ControllerRulesTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun roomSendGuardLetsOneSendARoomRun() {
        // Only one send per room may run at a time. A second acquire of r1 fails until r1 is
        // released, while other rooms stay independent. activeRoomIds exposes the set of held
        // rooms.
        val guard = RoomSendGuard()
        assertTrue(guard.tryAcquire("r1"))
        assertFalse(guard.tryAcquire("r1"))
        assertTrue(guard.tryAcquire("r2"))
        assertEquals(setOf("r1", "r2"), guard.activeRoomIds.value)
        guard.release("r1")
        assertEquals(setOf("r2"), guard.activeRoomIds.value)
        assertTrue(guard.tryAcquire("r1"))
    }

    @Test
    fun refreshGateCollapsesABurstIntoOneLoop() {
        // The first request tells the caller to start a loop. Later requests return false and only
        // mark pending work.
        val gate = ConflatedRefreshGate()
        assertTrue(gate.request())
        assertFalse(gate.request())
        // takePending reports the pending mark and consumes it, so it is true once and then false.
        assertTrue(gate.takePending())
        assertFalse(gate.takePending())
        // A request while the loop fetches is taken on the loop's next turn.
        assertFalse(gate.request())
        assertTrue(gate.takePending())
        // reset returns the gate to idle, so the next request starts a loop again.
        gate.reset()
        assertTrue(gate.request())
    }

    @Test
    fun generationGateKeepsOnlyTheLatestRequest() {
        // next issues a fresh token that makes every earlier token stale; invalidate makes even
        // the latest one stale.
        val gate = RequestGenerationGate()
        val first = gate.next()
        assertTrue(gate.isCurrent(first))
        val second = gate.next()
        assertFalse(gate.isCurrent(first))
        assertTrue(gate.isCurrent(second))
        gate.invalidate()
        assertFalse(gate.isCurrent(second))
    }

    @Test
    fun conversationIsVisibleOnlyInAFocusedUncoveredChatsWindow() {
        // Only the argument combination true, false, true, false counts as visible. Flipping any
        // one of the four flags hides the conversation.
        assertTrue(isConversationActuallyVisible(true, false, true, false))
        assertFalse(isConversationActuallyVisible(false, false, true, false))
        assertFalse(isConversationActuallyVisible(true, true, true, false))
        assertFalse(isConversationActuallyVisible(true, false, false, false))
        assertFalse(isConversationActuallyVisible(true, false, true, true))

        // Reloading on return needs the first flag false and the third flag true; flipping either
        // one prevents it.
        assertTrue(shouldLoadSelectedRoomOnVisibilityReturn(false, true, true))
        assertFalse(shouldLoadSelectedRoomOnVisibilityReturn(true, true, true))
        assertFalse(shouldLoadSelectedRoomOnVisibilityReturn(false, true, false))
    }

    @Test
    fun onlyACurrentRequestForTheSelectedVisibleRoomMarksRead() {
        // A response counts only if its request is still current and its room equals the selected
        // room. Having no selection never matches.
        assertTrue(isCurrentSelectedRoomRequest(true, "r1", "r1"))
        assertFalse(isCurrentSelectedRoomRequest(false, "r1", "r1"))
        assertFalse(isCurrentSelectedRoomRequest(true, "r1", "r2"))
        assertFalse(isCurrentSelectedRoomRequest(true, "r1", null))

        // Marking read additionally needs the conversation to be visible.
        assertTrue(canMarkSelectedRoomRead(true, "r1", "r1", conversationVisible = true))
        assertFalse(canMarkSelectedRoomRead(true, "r1", "r1", conversationVisible = false))
        assertFalse(canMarkSelectedRoomRead(true, "r1", "r2", conversationVisible = true))
    }

    @Test
    fun roomsAreRefreshedForUnseenIncomingMessagesAndOwnReads() {
        // A message from someone else in a conversation that is not visible needs an immediate
        // room list refresh, even when the user's own id is unknown.
        assertTrue(requiresImmediateRoomsRefresh("u2", "u1", conversationVisible = false))
        assertTrue(requiresImmediateRoomsRefresh("u2", null, conversationVisible = false))
        // A visible one is refreshed after its read receipt; the user's own messages count nothing.
        assertFalse(requiresImmediateRoomsRefresh("u2", "u1", conversationVisible = true))
        assertFalse(requiresImmediateRoomsRefresh("u1", "u1", conversationVisible = false))

        // A read event refreshes the rooms only when the reader is the signed-in user. Two nulls
        // do not count as equal here.
        assertTrue(requiresRoomsRefreshForReadEvent("u1", "u1"))
        assertFalse(requiresRoomsRefreshForReadEvent("u2", "u1"))
        assertFalse(requiresRoomsRefreshForReadEvent(null, null))
    }

    @Test
    fun draftIsClearedAfterSendUnlessEditedMeanwhile() {
        // When the draft still equals the sent text, spaces included, it becomes empty. If the
        // user typed more in the meantime, the longer draft stays.
        assertEquals("", draftAfterSuccessfulSend(" привет ", " привет "))
        assertEquals("привет, как дела", draftAfterSuccessfulSend("привет, как дела", "привет"))
    }

    @Test
    fun vaultKeepsTheSessionUntilClearedAndGivesNoneForAnUnreadableFile() {
        // The nested folders do not exist yet, so save has to create them.
        val file = folder.root.toPath().resolve("app/superchat/session.json")
        val vault = WindowsSessionVault(file)
        assertNull(vault.load())
        val session = DesktopOidcSession("a".repeat(40), "refresh", null, 1_000L, "Анна")
        vault.save(session)
        // A second vault on the same file reads back an equal session, so nothing is held in
        // memory between vault instances.
        assertEquals(session, WindowsSessionVault(file).load())
        vault.clear()
        assertNull(vault.load())
        // Malformed JSON reads as null rather than throwing.
        Files.writeString(file, "{not json")
        assertNull(vault.load())
    }

    @Test
    fun callUrlNamesRoomInvitationAndMedia() {
        // The space in the room id is percent-encoded as %20, the base's trailing slash produces
        // no double slash, and media is written in lowercase.
        val config = DesktopConfig("http://api", "http://issuer", "client", "http://calls.local/")
        assertEquals(
            URI("http://calls.local/call/r%201?invitation=i1&media=audio"),
            config.callUrl("r 1", "i1", CallMedia.Audio),
        )
    }
}
