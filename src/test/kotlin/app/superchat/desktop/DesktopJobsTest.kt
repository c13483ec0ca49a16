/*
 * End-to-end tests that drive DesktopController through sign-in, rooms, messages, attachments,
 * contact search, calls and admission invites. Each test body runs inside stubbed, whose receiver
 * supplies the HTTP client, the issuer, the temporary folder, the vault file, the coroutine scope
 * and the per-user rest and socket helpers used here. Peers act through those helpers while the
 * controller under test reacts through its state flow. Because every effect arrives
 * asynchronously, assertions mostly wait for a state predicate with await or waitFor.
 */
package app.superchat.desktop

import app.superchat.SuperchatState
import app.superchat.messaging.domain.CallAction
import app.superchat.messaging.domain.CallMedia
import app.superchat.messaging.domain.DeliveryState
import app.superchat.messaging.domain.RealtimeCommand
import app.superchat.messaging.domain.RealtimeEvent
import app.superchat.messaging.domain.SendMessageRequest
import io.ktor.client.call.body
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.HttpHeaders
import io.ktor.http.Url
import io.ktor.http.parameters
import java.awt.image.BufferedImage
import java.nio.file.Files
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The jobs of shared/JOBS.md through DesktopController as main builds it, against the stand-ins. */
class DesktopJobsTest {
    /**
     * The message expected whenever an operation fails, including opening the call page without a
     * system browser.
     */
    private val messageFailed = "Не удалось выполнить операцию."

    /**
     * Polls the condition every 20 ms and gives up with a timeout exception after 20 s.
     */
    private suspend fun waitFor(condition: () -> Boolean) = withTimeout(20_000) { while (!condition()) delay(20) }

    /** The tokens authorize ends with, from the sign-in stand-in's code exchange (the browser's part done by hand). */
    private suspend fun StubbedDesktop.codeExchange(user: String): DesktopOidcSession {
        // 43 characters is the shortest code verifier PKCE allows. The challenge is its SHA-256
        // hash in unpadded base64url, sent with method S256.
        val verifier = "v".repeat(43)
        val challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
        // Nothing listens on this address: only the Location header of the authorize response is
        // read, and the redirect is never followed.
        val redirect = "http://127.0.0.1:9/callback"
        // login_hint picks which user signs in, and the code comes back as a query parameter of
        // the redirect location.
        val location = http.get("${stubs.issuer}/authorize") {
            mapOf("client_id" to "superchat-desktop", "redirect_uri" to redirect, "response_type" to "code", "login_hint" to user,
                "code_challenge" to challenge, "code_challenge_method" to "S256").forEach { (name, value) -> parameter(name, value) }
        }.headers[HttpHeaders.Location]!!
        // The token exchange repeats the redirect and presents the verifier that matches the
        // earlier challenge.
        val tokens = http.submitForm("${stubs.issuer}/token", parameters {
            append("grant_type", "authorization_code"); append("client_id", "superchat-desktop"); append("redirect_uri", redirect)
            append("code", Url(location).parameters["code"]!!); append("code_verifier", verifier)
        }).body<JsonObject>()
        // An expiry of 0 makes the session already expired, which the first test relies on to
        // force a refresh.
        return DesktopOidcSession(tokens.getValue("access_token").jsonPrimitive.content, tokens.getValue("refresh_token").jsonPrimitive.content, null, 0, user)
    }

    @Test
    fun storedSessionIsRefreshedAndConnectedWithItsRooms() = stubbed {
        // Jobs 3, 4 (a changed token is saved) and 5.
        val room = directWithAnna()
        // The peer's message gives the signed-in user one unread message in the room.
        rest("boris").send(room.id, SendMessageRequest("b-1", "Привет!"))
        val expired = codeExchange("anna")
        // The expired session is saved before any controller exists, so the controller can only
        // start from this file.
        WindowsSessionVault(vaultFile).save(expired)
        val controller = controller(user = null)
        val connected = controller.connected()
        // After the refresh, the identity, display name and admin flag all come from the server.
        assertEquals(Triple("anna", "Анна Смирнова", true), Triple(connected.signedInUserId, connected.localDisplayName, connected.tenantAdministrator))
        // One room with one unread message, from the peer's send above.
        assertEquals(listOf(room.id to 1), connected.rooms.map { it.id to it.visibleUnreadCount() })
        assertEquals(listOf("boris", "vera"), connected.directoryResults.map { it.userId })
        val saved = WindowsSessionVault(vaultFile).load()!!
        // The refresh saved a new access token but kept the refresh token. It also updated the
        // display name and set an expiry in the future.
        assertNotEquals(expired.accessToken, saved.accessToken)
        assertEquals(expired.refreshToken to "Анна Смирнова", saved.refreshToken to saved.displayName)
        assertTrue(saved.expiresAtEpochSeconds > Instant.now().epochSecond)
        // Read elsewhere, which sends this client no event: refreshRooms brings the count.
        rest("anna").markRead(room.id, rest("anna").messages(room.id).messages.single().id)
        controller.refreshRooms()
        controller.await { it.rooms.single().unreadCount == 0 }

        // One the sign-in provider refuses to refresh is cleared; the sign-in screen stays.
        val refused = folder.resolve("refused.json")
        // The same session, but with a refresh token the issuer does not know.
        WindowsSessionVault(refused).save(expired.copy(refreshToken = "unknown"))
        val signedOut = controller(user = null, vault = refused)
        // A refused refresh deletes the vault file and leaves the controller in the default,
        // signed-out state.
        waitFor { !Files.exists(refused) }
        assertEquals(SuperchatState(), signedOut.state.value)
    }

    @Test
    fun openedRoomLoadsItsMessagesAndIsMarkedReadOnlyWhileVisible() = stubbed {
        // Jobs 6 and 15.
        val room = directWithAnna()
        val boris = rest("boris")
        // This message is the unread one that the visibility checks below hold back from being
        // marked read.
        boris.send(room.id, SendMessageRequest("b-1", "Привет!"))
        val controller = annaWithRoomOpen(room)
        val opened = controller.state.value
        // The direct room is titled with the peer's display name, and its members and messages are
        // loaded on opening.
        assertEquals("Борис Волков", opened.selectedRoom?.title)
        assertEquals(listOf("boris", "anna"), opened.roomMembers.getValue(room.id).map { it.userId })
        assertEquals(listOf("Привет!"), opened.messages.getValue(room.id).map { it.text })
        // The window has not been focused: nothing is marked read (and the list not re-synced with a read).
        assertNull(withTimeoutOrNull(500) { controller.state.first { it.rooms.single().unreadCount == 0 } }?.rooms)
        // Together, these two calls make the conversation visible. The read follows, and the
        // peer's copy of the message turns Read.
        controller.updateConversationSurfaceVisibility(chatsVisible = true, blockingOverlayOpen = false)
        controller.updateWindowVisibility(windowFocused = true, windowMinimized = false)
        controller.await { it.rooms.single().unreadCount == 0 }
        assertEquals(DeliveryState.Read, boris.messages(room.id).messages.single().delivery)
        controller.closeRoom()
        assertNull(controller.state.value.selectedRoomId)
    }

    @Test
    fun textTypingAndReadsPassBetweenTwoUsers() = stubbed {
        // Jobs 7 and 14.
        val room = directWithAnna()
        val controller = annaWithRoomOpen(room)
        controller.updateConversationSurfaceVisibility(chatsVisible = true, blockingOverlayOpen = false)
        controller.updateWindowVisibility(windowFocused = true, windowMinimized = false)
        val boris = socket("boris")
        // Started undispatched so the subscription exists before the draft change emits the typing
        // event, which could otherwise be missed.
        val typing = scope.async(start = CoroutineStart.UNDISPATCHED) { boris.events.first { it.type == "typing" } }
        // A 4,001-character draft is cut to 4,000, and the edit also announces typing to the peer.
        controller.updateDraft("x".repeat(4_001))
        assertEquals(4_000, controller.state.value.drafts[room.id]?.length)
        assertEquals(Triple("anna", room.id, true), typing.await().run { Triple(userId, roomId, this.typing) })

        controller.updateDraft("  Привет  ")
        // A blank message is ignored. The next one is sent trimmed, and because the draft equals
        // the sent text, the draft becomes empty.
        controller.sendMessage("   ")
        controller.sendMessage("  Привет  ")
        val sent = controller.await { it.messages[room.id].orEmpty().isNotEmpty() }
        assertEquals(listOf("Привет"), sent.messages.getValue(room.id).map { it.text })
        assertEquals("", sent.drafts[room.id])

        // The peer's typing arrives as a one-user set for the room.
        boris.send(RealtimeCommand("typing", room.id, typing = true))
        controller.await { it.typingUsers[room.id] == setOf("boris") }

        // A message arriving in the visible conversation is marked delivered and read at once.
        val read = scope.async(start = CoroutineStart.UNDISPATCHED) { boris.events.first { it.type == "read" } }
        // The reply arrives while the conversation is visible, so the controller marks it read and
        // the peer's socket gets a read event for it.
        val reply = rest("boris").send(room.id, SendMessageRequest("b-1", "Здравствуй"))
        controller.await { state -> state.messages.getValue(room.id).any { it.id == reply.id } }
        assertEquals(reply.id, read.await().messageId)
        // The other's read reaches the sender's message.
        rest("boris").markRead(room.id, reply.id)
        // first() is the user's own message, sent earlier in this test.
        controller.await { state -> state.messages.getValue(room.id).first().delivery == DeliveryState.Read }

        // A realtime error event turns into a fixed server-rejected message.
        controller.handleRealtimeEvent(RealtimeEvent("error", room.id))
        assertEquals("Сервер отклонил операцию", controller.state.value.errorMessage)
    }

    @Test
    fun attachmentIsSentOpenedAndPreviewedUntilSignOut() = stubbed {
        // Jobs 8, 9, 10 and 17.
        val room = directWithAnna()
        val controller = annaWithRoomOpen(room)
        // The colon and the Cyrillic letters in the name show how the file name survives both the
        // upload and the saving.
        val photo = folder.resolve("Фото: море.png")
        ImageIO.write(BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "png", photo.toFile())
        controller.sendAttachment(photo)
        val attachment = controller.await { it.messages[room.id].orEmpty().isNotEmpty() }.messages.getValue(room.id).single().attachments.single()
        // Name, content type and byte size come back exactly as the file had them.
        assertEquals(Triple("Фото: море.png", "image/png", Files.size(photo)), Triple(attachment.fileName, attachment.contentType, attachment.sizeBytes))

        val home = System.getProperty("user.home")
        // user.home is pointed at the temporary folder so the download lands there; the finally
        // block restores it even if the wait fails.
        System.setProperty("user.home", folder.toString())
        try {
            controller.openAttachment(attachment)
            // The file is saved under Downloads/superchat as the first 12 characters of the
            // attachment id, a dash, and the name with its colon replaced by an underscore.
            val written = folder.resolve("Downloads/superchat/${attachment.id.take(12)}-Фото_ море.png")
            // Waits until the file reaches its full size before comparing bytes.
            waitFor { Files.exists(written) && Files.size(written) == attachment.sizeBytes }
            assertContentEquals(Files.readAllBytes(photo), Files.readAllBytes(written))
        } finally {
            System.setProperty("user.home", home)
        }
        assertNull(controller.state.value.errorMessage)

        controller.loadAttachmentPreview(attachment)
        // Previews are published in a map keyed by attachment id. The 640-pixel-wide photo comes
        // back 256 pixels wide.
        val preview = withTimeout(20_000) { controller.attachmentPreviews.first { attachment.id in it } }.getValue(attachment.id)
        assertEquals(256, ImageIO.read(preview.inputStream()).width)

        // Sign-out resets the state, empties the previews, and overwrites the preview bytes
        // already handed out with zeros. It also deletes the vault file.
        controller.signOut()
        controller.await { it == SuperchatState() }
        assertEquals(emptyMap(), controller.attachmentPreviews.value)
        assertTrue(preview.all { it == 0.toByte() })
        assertFalse(Files.exists(vaultFile))
    }

    @Test
    fun contactSearchOpensADirectChat() = stubbed {
        // Job 11.
        val controller = controller()
        controller.connected()
        // The spaces around the query do not stop it from finding exactly one user.
        controller.searchDirectory(" Вера ")
        val vera = controller.await { it.directoryResults.size == 1 }.directoryResults.single()
        // Creating a direct chat selects it and loads its messages, which is what the await
        // condition checks for.
        controller.createDirect(vera)
        val opened = controller.await { it.selectedRoomId in it.messages }
        assertEquals("Вера Кузнецова", opened.selectedRoom?.title)
        assertEquals(listOf("anna", "vera"), opened.roomMembers.getValue(opened.selectedRoomId!!).map { it.userId })
    }

    @Test
    fun callsStartAndIncomingOnesAreAcceptedOrDeclined() = stubbed {
        // Job 12; the call page can't open without a system browser, which shows its message.
        val room = directWithAnna()
        val controller = annaWithRoomOpen(room)
        // Collects the first two call_response events the peer's socket receives, subscribing
        // before any call starts.
        val responses = socket("boris").events.filter { it.type == "call_response" }.take(2)
            .let { scope.async(start = CoroutineStart.UNDISPATCHED) { it.toList() } }
        // Without a system browser the call page cannot open. The active call is still recorded as
        // video, and the generic failure message is shown.
        controller.startVideoCall()
        val started = controller.await { it.errorMessage != null }
        assertEquals(Pair(CallMedia.Video, messageFailed), Pair(started.activeCall?.session?.media, started.errorMessage))
        controller.clearError()

        val boris = rest("boris")
        val incoming = boris.startCall(room.id, CallMedia.Audio)
        assertEquals("Борис Волков", controller.await { it.incomingCall != null }.incomingCall?.initiatorDisplayName)
        // Accepting clears the incoming call and makes its invitation the active one; the page
        // again fails to open.
        controller.acceptIncomingCall()
        val accepted = controller.await { it.errorMessage != null }
        assertEquals(Pair(null, incoming.invitationId), Pair(accepted.incomingCall, accepted.activeCall?.invitationId))
        controller.clearError()
        // When the peer ends the call, the active call goes away.
        boris.respondToCall(room.id, incoming.invitationId, CallAction.End)
        controller.await { it.activeCall == null }

        val declined = boris.startCall(room.id, CallMedia.Video)
        controller.await { it.incomingCall != null }
        // Declining clears the incoming call at once, as the immediate assertion shows.
        controller.declineIncomingCall()
        assertNull(controller.state.value.incomingCall)
        val told = withTimeout(20_000) { responses.await() }
        // The peer received the accept first and the decline second, each carrying its own
        // invitation id.
        assertEquals(listOf(incoming.invitationId to "accept", declined.invitationId to "decline"), told.map { it.callInvitationId to it.callAction })
    }

    @Test
    fun onlyATenantAdminCreatesAnAdmissionInvite() = stubbed {
        // Job 13.
        val anna = controller()
        // A second controller, with its own vault file, signs in as the non-admin user.
        val boris = controller("boris", folder.resolve("boris.json"))
        anna.connected()
        assertFalse(boris.connected().tenantAdministrator)
        // Refused silently: no request, so neither loading nor the server's refusal follows.
        boris.createAdmissionInvite("+7 900 123-45-67")
        // The admin's invite yields a code of eight characters drawn from A–Z and 2–9.
        anna.createAdmissionInvite("+7 900 123-45-67")
        assertTrue(Regex("[A-Z2-9]{8}").matches(anna.await { it.webRegistrationCode != null }.webRegistrationCode!!))
        assertEquals(Pair(null, false), boris.state.value.run { errorMessage to isLoading })
        // Dismissing clears the code at once.
        anna.dismissAdmissionInvite()
        assertNull(anna.state.value.webRegistrationCode)
    }
}
