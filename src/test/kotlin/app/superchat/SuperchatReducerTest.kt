/*
 * Tests SuperchatReducer as a pure function. Each test folds a sequence of actions over a state,
 * starting from an empty state unless another is given. It then checks the fields those actions
 * should set, keep or clear. Because the fold runs left to right, each assertion sees the effect
 * of every earlier action. A broken precondition surfaces as an IllegalArgumentException thrown
 * out of the fold.
 */
package app.superchat

import app.superchat.SuperchatAction.*
import app.superchat.messaging.DeviceRegistryEntryDto
import app.superchat.messaging.domain.DeliveryState
import app.superchat.messaging.domain.MemberDto
import app.superchat.messaging.domain.MessageDto
import app.superchat.messaging.domain.PhoneRecoveryDto
import app.superchat.messaging.domain.PhoneRecoveryStatus
import app.superchat.messaging.domain.RoomDetailsDto
import app.superchat.messaging.domain.RoomDto
import app.superchat.messaging.domain.RoomKind
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SuperchatReducerTest {
    /**
     * A group room that keeps the default unread count and mute flag.
     */
    private fun room(id: String) = RoomDto(id, RoomKind.Group, "Комната $id")
    /**
     * The user id fills both of the first two fields. The timestamp is fixed, so two calls with
     * the same id give equal members, which the equality assertions rely on.
     */
    private fun member(userId: String) = MemberDto(userId, userId, joinedAt = "2024-01-01T00:00:00Z")
    /**
     * Every message lands in room r1 from sender u1. The tests below match queued and server
     * copies by clientId; null gives a message with nothing to match.
     */
    private fun message(id: String, clientId: String?, delivery: DeliveryState = DeliveryState.Sent) =
        MessageDto(id, "r1", "u1", "Анна", "текст $id", "2024-01-01T00:00:00Z", clientId, delivery = delivery)
    /**
     * Folds the actions left to right through SuperchatReducer.reduce, so reduce(A, B) is
     * reduce(reduce(SuperchatState(), A), B). An action that throws aborts the whole fold.
     */
    private fun reduce(vararg actions: SuperchatAction, from: SuperchatState = SuperchatState()) =
        actions.fold(from, SuperchatReducer::reduce)

    @Test
    fun signInTrimsTheNameAndRejectsBlankOrLongOnes() {
        // The name is trimmed, and signing in marks the state loading. A blank name, or one of 81
        // characters, throws.
        val state = reduce(SignIn("  Анна "))
        assertEquals("Анна", state.localDisplayName)
        assertTrue(state.isLoading)
        assertFailsWith<IllegalArgumentException> { reduce(SignIn("   ")) }
        assertFailsWith<IllegalArgumentException> { reduce(SignIn("x".repeat(81))) }
    }

    @Test
    fun sessionIsEstablishedAndASignInFailureClearsIt() {
        // The invite code and the room list arrive after the session, so the failure below can be
        // seen clearing the code while keeping the rooms.
        val session = reduce(
            SessionEstablished("u1", "Анна", tenantAdmin = true),
            AdmissionInviteCreated("CODE-1"),
            RoomsLoaded(listOf(room("r1"))),
        )
        assertEquals(Triple("Анна", "u1", true), Triple(session.localDisplayName, session.signedInUserId, session.tenantAdministrator))
        assertEquals("CODE-1", session.webRegistrationCode)
        assertNull(reduce(DismissAdmissionInvite, from = session).webRegistrationCode)

        // A sign-in failure wipes the identity, the admin flag and the invite code and shows the
        // error, yet the room list survives.
        val failed = reduce(SignInFailed("Ошибка"), from = session)
        assertNull(failed.localDisplayName)
        assertNull(failed.signedInUserId)
        assertFalse(failed.tenantAdministrator)
        assertNull(failed.webRegistrationCode)
        assertEquals("Ошибка", failed.errorMessage)
        assertEquals(listOf(room("r1")), failed.rooms)
    }

    @Test
    fun roomsLoadedSynchronizedAndCreated() {
        // OpenMembers opens the member list for r2. The two synchronizations below either keep
        // that list open or close it.
        val opened = reduce(RoomsLoaded(listOf(room("r1"), room("r2"))), OpenRoom("r2"), OpenMembers)
        // A synchronized list that keeps the selected room keeps the selection.
        val kept = reduce(RoomsSynchronized(listOf(room("r2"))), from = opened)
        assertEquals("r2", kept.selectedRoomId)
        assertTrue(kept.memberListOpen)
        // One without it drops the selection and closes the member list.
        val dropped = reduce(RoomsSynchronized(listOf(room("r1"))), from = opened)
        assertNull(dropped.selectedRoomId)
        assertFalse(dropped.memberListOpen)
        // A created room moves to the front once.
        val created = reduce(RoomCreated(room("r2").copy(title = "Новая")), from = opened)
        // r2 was already listed, so the created copy replaces it rather than being added twice:
        // [r1, r2] becomes [r2, r1], carrying the new title.
        assertEquals(listOf("r2", "r1"), created.rooms.map { it.id })
        assertEquals("Новая", created.rooms.first().title)
    }

    @Test
    fun roomDetailsKeepTheRoomOnlyForAMember() {
        // The session supplies u1, the id that room membership is checked against below.
        val opened = reduce(SessionEstablished("u1", "Анна"), RoomsLoaded(listOf(room("r1"), room("r2"))), OpenRoom("r2"))
        // Details that list u1 move r2 to the front, turning [r1, r2] into [r2, r1]. They also
        // store its members and keep it selected.
        val member = reduce(RoomDetailsLoaded(RoomDetailsDto(room("r2"), listOf(member("u1")))), from = opened)
        assertEquals(listOf("r2", "r1"), member.rooms.map { it.id })
        assertEquals(listOf(member("u1")), member.roomMembers["r2"])
        assertEquals("r2", member.selectedRoomId)

        // Details without u1 drop the room, its members and the selection, leaving [r1].
        val removed = reduce(RoomDetailsLoaded(RoomDetailsDto(room("r2"), listOf(member("u2")))), from = member)
        assertEquals(listOf("r1"), removed.rooms.map { it.id })
        assertNull(removed.roomMembers["r2"])
        assertNull(removed.selectedRoomId)
    }

    @Test
    fun onlyAListedRoomCanBeOpened() {
        val state = reduce(RoomsLoaded(listOf(room("r1"))))
        // Opening an id that is missing from the room list throws instead of selecting it.
        assertFailsWith<IllegalArgumentException> { reduce(OpenRoom("r9"), from = state) }
        assertEquals("r1", reduce(OpenRoom("r1"), from = state).selectedRoomId)
    }

    @Test
    fun loadedMessagesKeepPendingOnesTheServerHasNotReturned() {
        // All three are queued into r1: a is still sending, b has failed and c is already sent.
        val local = reduce(
            QueueMessage(message("local-a", "a", DeliveryState.Sending)),
            QueueMessage(message("local-b", "b", DeliveryState.Failed)),
            QueueMessage(message("local-c", "c", DeliveryState.Sent)),
        )
        // The server returns only a, so its copy m1 replaces local-a. The failed local-b is kept
        // after the server list. The sent local-c was not returned, so it is dropped.
        val loaded = reduce(MessagesLoaded("r1", listOf(message("m1", "a"))), from = local)
        assertEquals(listOf("m1", "local-b"), loaded.messages.getValue("r1").map { it.id })
        // A server echo replaces the queued message with the same client id in place.
        val echoed = reduce(ReceiveMessage(message("m2", "b")), ReceiveMessage(message("m3", null)), from = loaded)
        // m2 takes local-b's slot because their client ids match. m3 has no client id, so it is
        // appended at the end.
        assertEquals(listOf("m1", "m2", "m3"), echoed.messages.getValue("r1").map { it.id })
    }

    @Test
    fun deliveryUpdateTargetsTheClientMessageId() {
        val state = reduce(
            QueueMessage(message("local-a", "a", DeliveryState.Sending)),
            QueueMessage(message("local-b", "b", DeliveryState.Sending)),
            UpdateDelivery("r1", "a", DeliveryState.Failed),
        )
        // UpdateDelivery names client id a, not message id local-a. Only that message turns
        // Failed, and b stays Sending.
        assertEquals(listOf(DeliveryState.Failed, DeliveryState.Sending), state.messages.getValue("r1").map { it.delivery })
    }

    @Test
    fun draftsAndTypingAreKeptPerRoom() {
        // Drafts are a map from room to text. Typing is a map from room to a set of users, where
        // false removes the user: u2 joins, u3 joins, u2 leaves, leaving {u3}.
        val state = reduce(
            DraftChanged("r1", "привет"),
            DraftChanged("r2", "пока"),
            TypingChanged("r1", "u2", true),
            TypingChanged("r1", "u3", true),
            TypingChanged("r1", "u2", false),
        )
        assertEquals(mapOf("r1" to "привет", "r2" to "пока"), state.drafts)
        assertEquals(setOf("u3"), state.typingUsers["r1"])
    }

    @Test
    fun contactDiscoveryKeepsMatchesOnlyWhileGranted() {
        val contact = DiscoveredContact("u2", "Борис", "Боря")
        // Runs the whole discovery flow: the disclosure opens, the search starts, one match loads,
        // permission is granted and discoverability becomes known.
        val loaded = reduce(
            OpenContactDiscoveryDisclosure,
            ContactDiscoveryStarted,
            ContactDiscoveryLoaded(listOf(contact), 42L),
            ContactPermissionChanged(ContactPermissionState.Granted),
            PhoneDiscoverabilityLoaded(true),
        )
        // After the flow the disclosure is hidden, the busy flag is off and the session is marked
        // as checked.
        assertFalse(loaded.contactDiscoveryDisclosureVisible)
        assertFalse(loaded.contactDiscoveryBusy)
        assertEquals(listOf(contact), loaded.contactDiscoveryMatches)
        assertTrue(loaded.contactDiscoveryCheckedInSession)

        // Revoking contact permission drops the matches and the checked-in-session mark.
        val revoked = reduce(ContactPermissionChanged(ContactPermissionState.Revoked), from = loaded)
        assertEquals(emptyList(), revoked.contactDiscoveryMatches)
        assertFalse(revoked.contactDiscoveryCheckedInSession)

        // A failure leaves automatic discovery turned on and records the error message.
        val failed = reduce(SetContactDiscoveryAutomatic(true), ContactDiscoveryFailed("Ошибка"), from = loaded)
        assertTrue(failed.automaticContactDiscoveryEnabled)
        assertEquals("Ошибка", failed.contactDiscoveryError)

        // Clearing turns automatic discovery off and drops the error and the matches. With
        // preservePhoneDiscoverability the loaded discoverable flag survives, while the default
        // call resets it to false.
        val cleared = reduce(ContactDiscoveryCleared(preservePhoneDiscoverability = true), from = failed)
        assertFalse(cleared.automaticContactDiscoveryEnabled)
        assertNull(cleared.contactDiscoveryError)
        assertEquals(emptyList(), cleared.contactDiscoveryMatches)
        assertTrue(cleared.phoneDiscoverable && cleared.phoneDiscoverabilityKnown)
        assertFalse(reduce(ContactDiscoveryCleared(), from = failed).phoneDiscoverable)
    }

    @Test
    fun phoneRecoveryUpdateReplacesByRequestIdAndCloseClears() {
        // Builds a recovery whose fields are all fixed except the request id and the status.
        fun recovery(id: String, status: PhoneRecoveryStatus) =
            PhoneRecoveryDto(id, "u2", "+7***1", "+7***2", status, "lost", "u1", "2024-01-01T00:00:00Z", 0L)
        val state = reduce(
            OpenPhoneRecovery,
            PhoneRecoveryDataLoaded(listOf(recovery("p1", PhoneRecoveryStatus.PendingVerification), recovery("p2", PhoneRecoveryStatus.Cooling)), emptyList()),
            PhoneRecoveryUpdated(recovery("p2", PhoneRecoveryStatus.Completed)),
        )
        // The update replaces p2 by its request id and moves it ahead, turning [p1, p2] into [p2,
        // p1]; no loading flag remains.
        assertEquals(listOf("p2" to PhoneRecoveryStatus.Completed, "p1" to PhoneRecoveryStatus.PendingVerification), state.phoneRecoveries.map { it.requestId to it.status })
        assertFalse(state.isLoading)
        // Closing both hides the panel and empties the recovery list.
        val closed = reduce(ClosePhoneRecovery, from = state)
        assertFalse(closed.phoneRecoveryOpen)
        assertEquals(emptyList(), closed.phoneRecoveries)
    }

    @Test
    fun revokedDeviceReplacesItsEntry() {
        val first = DeviceRegistryEntryDto("d1", "Ноутбук", "2024-01-01T00:00:00Z")
        val second = DeviceRegistryEntryDto("d2", "Телефон", "2024-01-02T00:00:00Z")
        val revoked = first.copy(revokedAt = "2024-02-01T00:00:00Z")
        // DeviceRevoked swaps the entry with the same device id in place, unlike recoveries, so
        // [d1, d2] becomes [revoked d1, d2].
        val state = reduce(OpenDevices, DevicesLoaded(listOf(first, second)), DeviceRevoked(revoked))
        assertTrue(state.deviceManagementVisible)
        assertEquals(listOf(revoked, second), state.devices)
        assertFalse(reduce(CloseDevices, from = state).deviceManagementVisible)
    }

    @Test
    fun signOutReturnsTheEmptyState() {
        val state = reduce(SessionEstablished("u1", "Анна", true), RoomsLoaded(listOf(room("r1"))), OpenRoom("r1"), DraftChanged("r1", "x"))
        // Sign-out returns exactly the default state, with the session, rooms, selection and
        // drafts all gone.
        assertEquals(SuperchatState(), reduce(SignOut, from = state))
    }
}
