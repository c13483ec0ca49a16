/*
 * Checks MessagingRestClient against a mock engine. Each request is recorded, and the tests assert
 * the exact method, path, query and JSON body sent, then check a field of the decoded reply.
 * Replies are looked up by "METHOD path", so a call to an unmapped route fails. assertCalls also
 * requires every request to carry the bearer token and to stay on the configured host. Two more
 * tests show that bad arguments are refused before any request is made, and that error replies
 * become MessagingRemoteException with the body's code, a clamped Retry-After and a retryable
 * flag.
 */
package app.superchat.messaging.client

import app.superchat.messaging.AcknowledgeMlsControlRequest
import app.superchat.messaging.DevicePublicBundleDto
import app.superchat.messaging.PublishMlsControlMessageRequest
import app.superchat.messaging.domain.AbortEncryptionPreparationRequest
import app.superchat.messaging.domain.ActivateEncryptionRequest
import app.superchat.messaging.domain.AttachmentKind
import app.superchat.messaging.domain.AttachmentUploadDto
import app.superchat.messaging.domain.CallAction
import app.superchat.messaging.domain.CallMedia
import app.superchat.messaging.domain.ConfirmEncryptionReadyRequest
import app.superchat.messaging.domain.CreateAdmissionInviteRequest
import app.superchat.messaging.domain.CreateAttachmentUploadRequest
import app.superchat.messaging.domain.CreatePhoneRecoveryRequest
import app.superchat.messaging.domain.CreateRoomRequest
import app.superchat.messaging.domain.CreateSafetyReportRequest
import app.superchat.messaging.domain.MemberRole
import app.superchat.messaging.domain.PrepareEncryptionRequest
import app.superchat.messaging.domain.RegisterPushEndpointRequest
import app.superchat.messaging.domain.RoomKind
import app.superchat.messaging.domain.SafetyReportCategory
import app.superchat.messaging.domain.SafetyReportTargetKind
import app.superchat.messaging.domain.SendMessageRequest
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.MockRequestHandleScope
import io.ktor.client.engine.mock.respond
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestData
import io.ktor.client.request.HttpResponseData
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import io.ktor.http.headersOf
import io.ktor.serialization.kotlinx.json.json
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

/**
 * Small reply bodies shared by several tests; variants are made with replace, for example by
 * adding a field before the closing brace.
 */
private const val INVITE =
    """{"invitationId":"i1","codePreview":"AB","status":"active","createdByUserId":"a","createdAt":"t","expiresAtEpochSeconds":1}"""
private const val RECOVERY =
    """{"requestId":"q1","subjectUserId":"u2","oldPhonePreview":"1","newPhonePreview":"2","status":"cooling","reasonCode":"lost","createdByUserId":"a","createdAt":"t","verificationExpiresAtEpochSeconds":1}"""
private const val ENDPOINT = """{"deviceId":"d1","provider":"fcm","enabled":true,"previewEnabled":false}"""
private const val ROOM = """{"id":"r1","kind":"Group","title":"Team"}"""
private const val DETAILS = """{"room":$ROOM,"members":[]}"""
private const val DEVICE = """{"deviceId":"d1","displayName":"PC","createdAt":"t"}"""
private const val MESSAGE = """{"id":"m1","roomId":"r1","authorId":"u1","authorName":"U","text":"hi","createdAt":"t"}"""

class MessagingRestClientTest {
    /**
     * Every request the engine saw, in order; both assertCalls and the invalid-input test read it.
     */
    private val calls = mutableListOf<HttpRequestData>()

    /**
     * The base URL ends in a slash, yet the paths asserted below start with a single one, so the
     * client must join the two without doubling it. The session lambda supplies the token tok that
     * every request has to carry.
     */
    private fun rest(reply: MockRequestHandleScope.(HttpRequestData) -> HttpResponseData) = MessagingRestClient(
        HttpClient(MockEngine { calls += it; reply(it) }) {
            // encodeDefaults makes fields left at their defaults appear in the request bodies
            // asserted below.
            install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true; encodeDefaults = true }) }
        },
        "http://api.test/",
    ) { MessagingAuthSession("tok", "u1", "U", trusted = true) }

    /**
     * Keys have no query string; an unmapped key makes getValue throw inside the engine, so the
     * request fails instead of getting a default reply.
     */
    private fun routes(vararg answers: Pair<String, String>) = rest { request ->
        val answer = answers.toMap().getValue("${request.method.value} ${request.url.encodedPath}")
        respond(answer, HttpStatusCode.OK, headersOf(HttpHeaders.ContentType, "application/json"))
    }

    private fun assertCalls(vararg expected: String) {
        // Each call is rendered as method plus encoded path and query, followed by the JSON text
        // when the body is TextContent; calls without such a body show no body part.
        assertEquals(
            expected.toList(),
            calls.map { call -> "${call.method.value} ${call.url.encodedPathAndQuery}" + ((call.body as? TextContent)?.let { " ${it.text}" } ?: "") },
        )
        // Every request must carry the session token as a bearer header and go to the configured
        // host.
        calls.forEach { assertEquals("Bearer tok", it.headers[HttpHeaders.Authorization]) }
        assertTrue(calls.all { it.url.host == "api.test" })
    }

    @Test
    fun admissionInvites() = runBlocking {
        val rest = routes("GET /admin/admission/invites" to """{"invites":[$INVITE]}""", "POST /admin/admission/invites/i1/revoke" to INVITE)
        // The limit argument becomes the limit query parameter.
        assertEquals("AB", rest.admissionInvites(20).invites.single().codePreview)
        assertEquals("i1", rest.revokeAdmissionInvite("i1").invitationId)
        assertCalls("GET /admin/admission/invites?limit=20", "POST /admin/admission/invites/i1/revoke")
    }

    @Test
    fun phoneRecovery() = runBlocking {
        // Only create and verify send a body; complete and cancel post with none.
        val rest = routes(
            "POST /admin/admission/recoveries" to RECOVERY,
            "GET /admin/admission/recoveries" to """{"requests":[$RECOVERY]}""",
            "POST /admin/admission/recoveries/q1/verify" to RECOVERY,
            "POST /admin/admission/recoveries/q1/complete" to RECOVERY,
            "POST /admin/admission/recoveries/q1/cancel" to RECOVERY,
        )
        assertEquals("q1", rest.createPhoneRecovery(CreatePhoneRecoveryRequest("u2", "+1", "+2", "lost")).requestId)
        // Without an argument the listing asks for a limit of 50.
        assertEquals("u2", rest.phoneRecoveries().requests.single().subjectUserId)
        assertEquals("lost", rest.verifyPhoneRecovery("q1", "123456").reasonCode)
        assertEquals("q1", rest.completePhoneRecovery("q1").requestId)
        assertEquals("q1", rest.cancelPhoneRecovery("q1").requestId)
        assertCalls(
            """POST /admin/admission/recoveries {"subjectUserId":"u2","oldPhoneNumber":"+1","newPhoneNumber":"+2","reasonCode":"lost"}""",
            "GET /admin/admission/recoveries?limit=50",
            """POST /admin/admission/recoveries/q1/verify {"otp":"123456"}""",
            "POST /admin/admission/recoveries/q1/complete",
            "POST /admin/admission/recoveries/q1/cancel",
        )
    }

    @Test
    fun tenantUsers() = runBlocking {
        val user = """{"userId":"u2","displayName":"B","status":"disabled","firstSeenAt":"t","lastSeenAt":"t"}"""
        val rest = routes("GET /admin/tenant/users" to """{"users":[$user]}""")
        // The default limit here is 100.
        assertEquals("B", rest.tenantUsers().users.single().displayName)
        assertCalls("GET /admin/tenant/users?limit=100")
    }

    @Test
    fun push() = runBlocking {
        // The disable reply flips only enabled, since previewEnabled is already false.
        val rest = routes(
            "PUT /push/endpoints/d1" to ENDPOINT,
            "DELETE /push/endpoints/d1" to ENDPOINT.replace("true", "false"),
            "GET /push/events/e1" to """{"eventId":"e1","type":"message","roomId":"r1","messageId":null,"createdAt":"t"}""",
        )
        // provider and previewEnabled are not passed here, yet they appear in the body as fcm and
        // false because defaults are encoded.
        assertTrue(rest.registerPushEndpoint(RegisterPushEndpointRequest("d1", installationId = "inst")).enabled)
        assertEquals(false, rest.disablePushEndpoint("d1").enabled)
        assertEquals("r1", rest.resolvePushEvent("e1").roomId)
        assertCalls(
            """PUT /push/endpoints/d1 {"deviceId":"d1","provider":"fcm","installationId":"inst","previewEnabled":false}""",
            "DELETE /push/endpoints/d1",
            "GET /push/events/e1",
        )
    }

    @Test
    fun safety() = runBlocking {
        // The same block body answers both the listing entry and the PUT.
        val blocked = """{"userId":"u2","displayName":"B","createdAt":"t"}"""
        val rest = routes(
            "GET /safety/blocks" to """{"users":[$blocked]}""",
            "PUT /safety/blocks/u2" to blocked,
            "DELETE /safety/blocks/u2" to """{"status":"ok"}""",
            "POST /safety/reports" to """{"reportId":"s1","category":"spam","targetKind":"user","targetUserId":"u2","createdAt":"t"}""",
        )
        assertEquals("u2", rest.blockedUsers().users.single().userId)
        assertEquals("B", rest.blockUser("u2").displayName)
        assertEquals("ok", rest.unblockUser("u2").status)
        // Only category, target kind and user are set; the body below still lists every other
        // field as null or empty because defaults are encoded.
        val report = CreateSafetyReportRequest(SafetyReportCategory.Spam, SafetyReportTargetKind.User, targetUserId = "u2")
        assertEquals("s1", rest.createSafetyReport(report).reportId)
        assertCalls(
            "GET /safety/blocks",
            "PUT /safety/blocks/u2",
            "DELETE /safety/blocks/u2",
            """POST /safety/reports {"category":"spam","targetKind":"user","targetUserId":"u2","roomId":null,"messageId":null,"contextMessageIds":[],"comment":null}""",
        )
    }

    @Test
    fun roomManagement() = runBlocking {
        // The preferences reply adds a muted field to the room body.
        val rest = routes(
            "PUT /chats/r1" to DETAILS,
            "POST /chats/r1/members" to DETAILS,
            "POST /chats/r1/members/remove" to DETAILS,
            "PUT /chats/r1/members/role" to DETAILS,
            "POST /chats/r1/leave" to DETAILS,
            "PUT /chats/r1/preferences" to ROOM.replace("}", ""","muted":true}"""),
        )
        assertEquals("Team", rest.updateRoom("r1", "Team").room.title)
        assertEquals("r1", rest.addRoomMember("r1", "u2").room.id)
        assertEquals("r1", rest.removeRoomMember("r1", "u2").room.id)
        // The role enum is sent by its name.
        assertEquals("r1", rest.updateRoomMemberRole("r1", "u2", MemberRole.Owner).room.id)
        assertEquals("r1", rest.leaveRoom("r1").room.id)
        assertTrue(rest.updatePreferences("r1", muted = true).muted)
        assertCalls(
            """PUT /chats/r1 {"title":"Team"}""",
            """POST /chats/r1/members {"userId":"u2"}""",
            """POST /chats/r1/members/remove {"userId":"u2"}""",
            """PUT /chats/r1/members/role {"userId":"u2","role":"Owner"}""",
            "POST /chats/r1/leave",
            """PUT /chats/r1/preferences {"muted":true}""",
        )
    }

    @Test
    fun devices() = runBlocking {
        val rest = routes(
            "GET /devices" to """{"devices":[$DEVICE]}""",
            "PUT /devices/d1" to DEVICE,
            "DELETE /devices/d1" to DEVICE.replace("}", ""","revokedAt":"t2"}"""),
        )
        assertEquals("d1", rest.devices().devices.single().deviceId)
        assertEquals("PC", rest.publishDevice(DevicePublicBundleDto("d1", "PC", "key", listOf("kp"))).displayName)
        // The revoke reply is the device body with revokedAt added.
        assertEquals("t2", rest.revokeDevice("d1").revokedAt)
        assertCalls(
            "GET /devices",
            """PUT /devices/d1 {"deviceId":"d1","displayName":"PC","identityKey":"key","keyPackages":["kp"]}""",
            "DELETE /devices/d1",
        )
    }

    @Test
    fun endToEndEncryption() = runBlocking {
        // One control message at sequence 3, used both as the publish reply and as an inbox entry.
        val control = """{"sequence":3,"senderDeviceId":"d1","recipientDeviceId":"d2","payload":"p"}"""
        // Publish answers with a bare JSON array, while the inbox wraps the same message in a
        // messages field.
        val rest = routes(
            "POST /chats/r1/key-packages/claim" to """{"claimId":"c1","keyPackages":{"d2":"kp"}}""",
            "POST /chats/r1/security/e2ee/prepare" to ROOM,
            "POST /chats/r1/security/e2ee/ready" to ROOM,
            "POST /chats/r1/security/e2ee/activate" to ROOM,
            "POST /chats/r1/security/e2ee/abort" to ROOM,
            "POST /chats/r1/security/e2ee/control" to "[$control]",
            "GET /chats/r1/security/e2ee/control" to """{"messages":[$control]}""",
            "POST /chats/r1/security/e2ee/control/ack" to """{"deviceId":"d2","acknowledgedThroughSequence":3}""",
        )
        // Key packages come back as a map from device id to package.
        assertEquals(mapOf("d2" to "kp"), rest.claimRoomKeyPackages("r1", "d1", "c1").keyPackages)
        // Only the coordinator is given; the body shows expectedActivationEpoch 0 and activationId
        // null from the defaults.
        assertEquals("r1", rest.prepareEncryption("r1", PrepareEncryptionRequest(coordinatorDeviceId = "d1")).id)
        assertEquals("r1", rest.confirmEncryptionReady("r1", ConfirmEncryptionReadyRequest("a1", "d2", 3)).id)
        assertEquals("r1", rest.activateEncryption("r1", ActivateEncryptionRequest("a1", "d1", 1)).id)
        assertEquals("r1", rest.abortEncryptionPreparation("r1", AbortEncryptionPreparationRequest("a1", "d1")).id)
        assertEquals("d2", rest.publishMlsControl("r1", PublishMlsControlMessageRequest("d1", listOf("d2"), "p")).single().recipientDeviceId)
        // afterSequence 2 goes into the query with the device id and a default limit of 100.
        assertEquals(3, rest.mlsControlInbox("r1", "d2", afterSequence = 2).messages.single().sequence)
        assertEquals(3, rest.acknowledgeMlsControl("r1", AcknowledgeMlsControlRequest("d2", 3)).acknowledgedThroughSequence)
        assertCalls(
            """POST /chats/r1/key-packages/claim {"requesterDeviceId":"d1","claimId":"c1"}""",
            """POST /chats/r1/security/e2ee/prepare {"expectedActivationEpoch":0,"coordinatorDeviceId":"d1","activationId":null}""",
            """POST /chats/r1/security/e2ee/ready {"activationId":"a1","deviceId":"d2","acknowledgedThroughSequence":3}""",
            """POST /chats/r1/security/e2ee/activate {"activationId":"a1","coordinatorDeviceId":"d1","expectedActivationEpoch":1}""",
            """POST /chats/r1/security/e2ee/abort {"activationId":"a1","coordinatorDeviceId":"d1"}""",
            """POST /chats/r1/security/e2ee/control {"senderDeviceId":"d1","recipientDeviceIds":["d2"],"payload":"p"}""",
            "GET /chats/r1/security/e2ee/control?deviceId=d2&afterSequence=2&limit=100",
            """POST /chats/r1/security/e2ee/control/ack {"deviceId":"d2","acknowledgedThroughSequence":3}""",
        )
    }

    @Test
    fun messages() = runBlocking {
        val hit = """{"roomId":"r1","roomTitle":"Team","messageId":"m1","authorId":"u1","authorName":"U","text":"hi","createdAt":"t"}"""
        val rest = routes(
            "POST /search/messages" to """{"hits":[$hit]}""",
            "PUT /chats/r1/messages/m1" to MESSAGE.replace("\"hi\"", "\"edited\""),
            "DELETE /chats/r1/messages/m1" to MESSAGE.replace("}", ""","deletedAt":"t2"}"""),
            "PUT /chats/r1/messages/m1/reaction" to MESSAGE,
        )
        // The query is trimmed before it is sent, and the default limit is 50.
        assertEquals("Team", rest.searchStandardMessages("  hi there ").hits.single().roomTitle)
        // The edit body also carries contentEnvelope as null.
        assertEquals("edited", rest.editMessage("r1", "m1", "edited").text)
        assertEquals("t2", rest.deleteMessage("r1", "m1").deletedAt)
        // The reacted flag is sent as given, next to the emoji.
        assertEquals("m1", rest.toggleReaction("r1", "m1", "👍", reacted = false).id)
        assertCalls(
            """POST /search/messages {"query":"hi there","limit":50}""",
            """PUT /chats/r1/messages/m1 {"text":"edited","contentEnvelope":null}""",
            "DELETE /chats/r1/messages/m1",
            """PUT /chats/r1/messages/m1/reaction {"emoji":"👍","reacted":false}""",
        )
    }

    @Test
    fun tickets() = runBlocking {
        val rest = routes(
            "POST /chats/r1/calls/i1/join-ticket" to
                """{"provider":"livekit","roomId":"r1","conferenceId":"c","serverUrl":"wss://x","accessToken":"a","expiresAtEpochSeconds":1}""",
            "POST /realtime/ticket" to """{"ticket":"k1","expiresAtEpochSeconds":9}""",
        )
        assertEquals("c", rest.callJoinTicket("r1", "i1").conferenceId)
        assertEquals("k1", rest.webSocketTicket().ticket)
        // Both ticket calls are posts without a body.
        assertCalls("POST /chats/r1/calls/i1/join-ticket", "POST /realtime/ticket")
    }

    @Test
    fun invalidInputFailsBeforeAnyRequest() = runBlocking {
        // routes() maps nothing, so any request that got through would also show up in calls.
        val rest = routes()
        // A valid-looking grant, used below with an empty byte array.
        val grant = AttachmentUploadDto("a1", "http://upload.test/a1", 1, emptyMap())
        // Zero or oversized limits, an over-long directory query, a room filter with a control
        // character, a one-character search, negative sequences, an empty upload, a path-like user
        // id, and a control message with no recipients.
        val invalid: List<suspend () -> Any> = listOf(
            { rest.admissionInvites(0) }, { rest.phoneRecoveries(201) }, { rest.tenantUsers(0) },
            { rest.directory(limit = 101) }, { rest.directory("x".repeat(101)) }, { rest.rooms("a\u0007b") },
            { rest.messages("r1", limit = 0) }, { rest.searchStandardMessages("a") }, { rest.searchStandardMessages("hi", limit = 101) },
            { rest.mlsControlInbox("r1", "d1", afterSequence = -1) }, { rest.mlsControlInbox("r1", "d1", limit = 201) },
            { rest.uploadAttachment(grant, ByteArray(0)) }, { rest.blockUser("../admin") },
            { rest.publishMlsControl("r1", PublishMlsControlMessageRequest("d1", emptyList(), "p")) },
            { rest.acknowledgeMlsControl("r1", AcknowledgeMlsControlRequest("d1", -1)) },
        )
        // The index in the message names the lambda that did not fail.
        invalid.forEachIndexed { index, call -> assertFailsWith<IllegalArgumentException>("call $index") { call() } }
        // No request reached the engine, so every check runs before sending.
        assertEquals(emptyList(), calls)
    }

    @Test
    fun failuresCarryCodeAndClampedRetryAfter() = runBlocking {
        // status, Retry-After, body -> code, delay in ms, retryable
        val cases = listOf(
            Triple(HttpStatusCode.TooManyRequests, "120", """{"code":"slow_down"}""") to Triple("slow_down", 60_000L, true),
            Triple(HttpStatusCode.ServiceUnavailable, "0", """{"code":"busy"}""") to Triple("busy", 1_000L, true),
            Triple(HttpStatusCode.RequestTimeout, "Wed, 21 Oct 2026 07:28:00 GMT", "<html>") to Triple(null, null, true),
            Triple(HttpStatusCode.Conflict, null, "") to Triple(null, null, false),
        )
        // Worked cases: a Retry-After of 120 s is 120,000 ms and is capped at 60,000; 0 s is
        // raised to 1,000 ms; an HTTP-date value gives no delay and an HTML body no code, yet 408
        // stays retryable; 409 with neither header nor body is not retryable.
        for ((answer, expected) in cases) {
            val (status, retryAfter, body) = answer
            val rest = rest {
                // The JSON content type is sent even with HTML or empty bodies, so a body that
                // does not parse must give a null code rather than an error.
                val headers = listOfNotNull(HttpHeaders.ContentType to listOf("application/json"), retryAfter?.let { HttpHeaders.RetryAfter to listOf(it) })
                respond(body, status, headersOf(*headers.toTypedArray()))
            }
            // Every client method meets the same failing reply, so all of them must map errors the
            // same way.
            everyCall(rest).forEachIndexed { index, call ->
                val failure = assertFailsWith<MessagingRemoteException>("$status, call $index") { call() }
                // Status, code and delay are compared together so that one failure message shows
                // all three.
                assertEquals(Triple(status, expected.first, expected.second), Triple(failure.status, failure.code, failure.retryAfterMillis), "call $index")
                assertEquals(expected.third, failure.retryable)
            }
        }
    }

    /**
     * One lambda per client method, with arguments that pass its own checks, so each one reaches
     * the engine and gets the failing reply.
     */
    private fun everyCall(rest: MessagingRestClient): List<suspend () -> Any> = listOf(
        { rest.session() }, { rest.createAdmissionInvite(CreateAdmissionInviteRequest("+1")) },
        { rest.admissionInvites() }, { rest.revokeAdmissionInvite("i1") },
        { rest.createPhoneRecovery(CreatePhoneRecoveryRequest("u2", "+1", "+2", "lost")) }, { rest.phoneRecoveries() },
        { rest.verifyPhoneRecovery("q1", "1") }, { rest.completePhoneRecovery("q1") }, { rest.cancelPhoneRecovery("q1") },
        { rest.tenantUsers() }, { rest.registerPushEndpoint(RegisterPushEndpointRequest("d1", installationId = "i")) },
        { rest.disablePushEndpoint("d1") }, { rest.resolvePushEvent("e1") }, { rest.webSocketTicket() },
        { rest.rooms() }, { rest.directory() }, { rest.blockedUsers() }, { rest.blockUser("u2") }, { rest.unblockUser("u2") },
        { rest.createSafetyReport(CreateSafetyReportRequest(SafetyReportCategory.Other, SafetyReportTargetKind.User)) },
        { rest.createRoom(CreateRoomRequest(RoomKind.Group, "T", emptyList())) },
        { rest.roomDetails("r1") }, { rest.startCall("r1", CallMedia.Audio) },
        { rest.callJoinTicket("r1", "i1") }, { rest.respondToCall("r1", "i1", CallAction.End) },
        { rest.updateRoom("r1", "T") }, { rest.addRoomMember("r1", "u2") }, { rest.updateRoomMemberRole("r1", "u2", MemberRole.Member) },
        { rest.removeRoomMember("r1", "u2") }, { rest.leaveRoom("r1") }, { rest.devices() },
        { rest.publishDevice(DevicePublicBundleDto("d1", "PC", "k", emptyList())) }, { rest.revokeDevice("d1") },
        { rest.claimRoomKeyPackages("r1", "d1", "c1") }, { rest.prepareEncryption("r1", PrepareEncryptionRequest(coordinatorDeviceId = "d1")) },
        { rest.publishMlsControl("r1", PublishMlsControlMessageRequest("d1", listOf("d2"), "p")) }, { rest.mlsControlInbox("r1", "d1") },
        { rest.acknowledgeMlsControl("r1", AcknowledgeMlsControlRequest("d1", 0)) },
        { rest.confirmEncryptionReady("r1", ConfirmEncryptionReadyRequest("a1", "d1", 0)) },
        { rest.activateEncryption("r1", ActivateEncryptionRequest("a1", "d1", 1)) },
        { rest.abortEncryptionPreparation("r1", AbortEncryptionPreparationRequest("a1", "d1")) },
        { rest.messages("r1") }, { rest.searchStandardMessages("hello") },
        { rest.send("r1", SendMessageRequest("c1", "hi")) },
        { rest.createAttachmentUpload("r1", CreateAttachmentUploadRequest("u", AttachmentKind.Image, "a.png", "image/png", 1, "h")) },
        { rest.completeAttachmentUpload("r1", "a1") }, { rest.deleteMessage("r1", "m1") }, { rest.editMessage("r1", "m1", "x") },
        { rest.toggleReaction("r1", "m1", "x") }, { rest.markRead("r1", "m1") }, { rest.markDelivered("r1", "m1") },
        { rest.updatePreferences("r1", true) },
    )
}
