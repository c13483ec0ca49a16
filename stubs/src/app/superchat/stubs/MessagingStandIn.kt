// Stands in for the superchat messaging server (small working replacement, in memory): session,
// directory, rooms, messages, read/delivered receipts with unread counts, attachments (upload
// grant, PUT of the bytes, complete, content, thumbnail), calls, admission invites, the WebSocket
// ticket and the realtime socket. Bearer tokens are the sign-in stand-in's access tokens.
package app.superchat.stubs

import app.superchat.messaging.MessagingSessionDto
import app.superchat.messaging.domain.*
import io.ktor.http.*
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.*
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.*
import io.ktor.server.response.*
import io.ktor.server.routing.*
import io.ktor.server.websocket.*
import io.ktor.util.AttributeKey
import io.ktor.websocket.*
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlin.random.asKotlinRandom
import kotlinx.serialization.json.*

internal class MessagingStandIn(private val settings: StubSettings, private val signIn: SignInStandIn) {
    var baseUrl = ""
    var callBaseUrl = ""

    private class Room(val id: String, val kind: RoomKind, val title: String, val members: LinkedHashMap<String, MemberDto>) {
        val messages = mutableListOf<MessageDto>()
        val createdAt = Instant.now().toString()
        fun position(messageId: String?) = messages.indexOfFirst { it.id == messageId }
    }

    private class Upload(var attachment: PendingAttachmentDto, val grant: String) {
        var bytes: ByteArray? = null
        var thumbnail: ByteArray? = null
    }

    private class Refusal(val status: Int, val code: String) : RuntimeException(code)

    private val lock = Any()
    private val rooms = LinkedHashMap<String, Room>()
    private val uploads = HashMap<String, Upload>()
    private val calls = HashMap<String, CallInvitationDto>()
    private val tickets = HashMap<String, Pair<StubUser, Long>>()
    private val sockets = ConcurrentHashMap<String, MutableSet<WebSocketSession>>()
    private val socketUser = AttributeKey<StubUser>("superchat.stubs.socketUser")

    fun module(application: Application) = with(application) {
        install(ContentNegotiation) { json(StubJson) }
        install(WebSockets)
        routing {
            api(HttpMethod.Get, "/session") { user ->
                val roles = listOf("superchat_user") + listOfNotNull("superchat_tenant_admin".takeIf { user.id in settings.admins })
                call.respond(MessagingSessionDto(user.id, user.name, roles))
            }
            api(HttpMethod.Get, "/directory") { user ->
                val query = call.request.queryParameters["query"].orEmpty()
                val limit = call.request.queryParameters["limit"]?.toIntOrNull() ?: 50
                val users = settings.users.filter { it.id != user.id && (it.name.contains(query, true) || it.id.contains(query, true)) }
                call.respond(DirectoryPage(users.take(limit.coerceIn(1, 100)).map { DirectoryUserDto(it.id, it.name) }))
            }
            api(HttpMethod.Get, "/chats") { user ->
                val query = call.request.queryParameters["query"].orEmpty()
                val list = locked {
                    rooms.values.filter { user.id in it.members }
                        .sortedByDescending { it.messages.lastOrNull()?.createdAt ?: it.createdAt }
                        .map { it.dto(user.id) }.filter { it.title.contains(query, true) }
                }
                call.respond(RoomListResponse(list))
            }
            api(HttpMethod.Post, "/chats") { user -> call.respond(createRoom(user, call.receive())) }
            api(HttpMethod.Get, "/chats/{roomId}") { user ->
                call.respond(locked { room(user).let { RoomDetailsDto(it.dto(user.id), it.members.values.toList()) } })
            }
            api(HttpMethod.Get, "/chats/{roomId}/messages") { user ->
                val limit = call.request.queryParameters["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: 50
                val cursor = call.request.queryParameters["cursor"]
                call.respond(locked {
                    val room = room(user)
                    // The page holds the newest messages before the cursor, oldest first; nextCursor reaches further back.
                    val end = if (cursor == null) room.messages.size else room.position(cursor).takeIf { it >= 0 } ?: refuse(400, "cursor_invalid")
                    val start = (end - limit).coerceAtLeast(0)
                    MessagePage((start until end).map { room.view(it) }, room.messages.getOrNull(start)?.id?.takeIf { start > 0 })
                })
            }
            api(HttpMethod.Post, "/chats/{roomId}/messages") { user -> call.respond(send(user, roomId(), call.receive(), echo = false)) }
            api(HttpMethod.Put, "/chats/{roomId}/read") { user -> call.respond(mark(user, roomId(), call.receive<MarkReadRequest>().messageId, read = true)) }
            api(HttpMethod.Put, "/chats/{roomId}/delivered") { user -> call.respond(mark(user, roomId(), call.receive<MarkDeliveredRequest>().messageId, read = false)) }
            api(HttpMethod.Post, "/chats/{roomId}/attachments") { user -> call.respond(createUpload(user, call.receive())) }
            put("/uploads/{grant}") { acceptUpload(call) }
            api(HttpMethod.Post, "/chats/{roomId}/attachments/{attachmentId}/complete") { user ->
                call.receive<CompleteAttachmentUploadRequest>()
                call.respond(complete(user))
            }
            api(HttpMethod.Get, "/attachments/{attachmentId}/content") { user ->
                val upload = readableUpload(user)
                call.respondBytes(upload.bytes!!, ContentType.parse(upload.attachment.contentType))
            }
            api(HttpMethod.Get, "/attachments/{attachmentId}/thumbnail") { user ->
                val thumbnail = readableUpload(user).thumbnail ?: refuse(404, "thumbnail_not_found")
                call.respondBytes(thumbnail, ContentType.Image.PNG)
            }
            api(HttpMethod.Post, "/chats/{roomId}/calls") { user -> call.respond(startCall(user, call.receive())) }
            api(HttpMethod.Post, "/chats/{roomId}/calls/{invitationId}/responses") { user ->
                call.respond(respondToCall(user, call.receive<RespondCallRequest>().action))
            }
            api(HttpMethod.Post, "/admin/admission/invites") { user -> call.respond(createInvite(user, call.receive())) }
            api(HttpMethod.Post, "/realtime/ticket") { user ->
                val ticket = randomToken(32)
                val expiresAt = nowSeconds() + 60
                locked { tickets[ticket] = user to expiresAt }
                call.respond(WebSocketTicketResponse(ticket, expiresAt))
            }
            route("/realtime", HttpMethod.Get) {
                // The one-shot ticket comes as a second offered subprotocol, "superchat.ticket.<ticket>".
                install(createRouteScopedPlugin("RealtimeTicket") {
                    onCall { call ->
                        val ticket = call.request.headers.getAll(HttpHeaders.SecWebSocketProtocol).orEmpty()
                            .flatMap { it.split(',') }.map { it.trim() }.firstOrNull { it.startsWith(TicketPrefix) }?.removePrefix(TicketPrefix)
                        val user = locked { tickets.remove(ticket) }?.takeIf { it.second > nowSeconds() }?.first
                        if (user == null) call.refusal(Refusal(401, "ticket_invalid")) else call.attributes.put(socketUser, user)
                    }
                })
                webSocket(protocol = "superchat.chat.v1") {
                    val user = call.attributes[socketUser]
                    val own = sockets.computeIfAbsent(user.id) { ConcurrentHashMap.newKeySet() }
                    own.add(this)
                    try {
                        for (frame in incoming) if (frame is Frame.Text) command(user, frame.readText(), this)
                    } finally {
                        own.remove(this)
                    }
                }
            }
        }
    }

    private fun Route.api(method: HttpMethod, path: String, handler: suspend RoutingContext.(StubUser) -> Unit) = route(path, method) {
        handle {
            try {
                val token = call.request.header(HttpHeaders.Authorization)?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")
                handler(signIn.userFor(token) ?: refuse(401, "unauthorized"))
            } catch (refusal: Refusal) {
                call.refusal(refusal)
            }
        }
    }

    private suspend fun ApplicationCall.refusal(refusal: Refusal) =
        respondText("""{"code":"${refusal.code}"}""", ContentType.Application.Json, HttpStatusCode.fromValue(refusal.status))

    private fun refuse(status: Int, code: String): Nothing = throw Refusal(status, code)

    private fun <T> locked(block: () -> T): T = synchronized(lock, block)

    private fun RoutingContext.roomId() = call.parameters["roomId"]!!

    private fun RoutingContext.room(user: StubUser) = room(user, roomId())

    private fun room(user: StubUser, roomId: String) =
        rooms[roomId]?.takeIf { user.id in it.members } ?: refuse(404, "room_not_found")

    /** The room as [viewer] sees it: a direct room bears the other member's name; unread counts others' messages after the viewer's read mark. */
    private fun Room.dto(viewer: String): RoomDto {
        val member = members.getValue(viewer)
        val title = if (kind == RoomKind.Direct) members.values.firstOrNull { it.userId != viewer }?.displayName ?: title else title
        val unread = messages.drop(position(member.lastReadMessageId) + 1).count { it.authorId != viewer }
        return RoomDto(id, kind, title, unread, member.muted)
    }

    private fun Room.view(index: Int): MessageDto {
        val message = messages[index]
        val others = members.values.filter { it.userId != message.authorId }
        val read = others.count { position(it.lastReadMessageId) >= index }
        val delivered = others.count { maxOf(position(it.lastReadMessageId), position(it.lastDeliveredMessageId)) >= index }
        val state = if (read > 0) DeliveryState.Read else if (delivered > 0) DeliveryState.Delivered else DeliveryState.Sent
        return message.copy(delivery = state, deliveredTo = delivered, readBy = read)
    }

    private fun Room.others(userId: String) = members.keys - userId

    private fun emit(userIds: Collection<String>, event: RealtimeEvent) {
        val text = StubJson.encodeToString(RealtimeEvent.serializer(), event)
        userIds.forEach { id -> sockets[id]?.forEach { it.outgoing.trySend(Frame.Text(text)) } }
    }

    private fun createRoom(user: StubUser, request: CreateRoomRequest): RoomDto = locked {
        val seeds = request.members.filter { it.userId != user.id }.map { seed ->
            settings.users.firstOrNull { it.id == seed.userId } ?: refuse(400, "member_unknown")
        }.distinctBy { it.id }
        if (seeds.isEmpty() || request.kind == RoomKind.Direct && seeds.size != 1) refuse(400, "members_invalid")
        val existing = rooms.values.firstOrNull { request.kind == RoomKind.Direct && it.kind == RoomKind.Direct && it.members.keys == setOf(user.id, seeds[0].id) }
        if (existing != null) return@locked existing.dto(user.id)
        val now = Instant.now().toString()
        val members = LinkedHashMap<String, MemberDto>()
        members[user.id] = MemberDto(user.id, user.name, MemberRole.Owner, now)
        seeds.forEach { members[it.id] = MemberDto(it.id, it.name, MemberRole.Member, now) }
        val room = Room("room-${randomId()}", request.kind, request.title?.takeIf { it.isNotBlank() } ?: seeds.joinToString { it.name }, members)
        rooms[room.id] = room
        room.others(user.id).forEach { emit(listOf(it), RealtimeEvent("room_changed", room.id, room = room.dto(it), members = members.values.toList())) }
        room.dto(user.id)
    }

    /** Stores a message once per clientMessageId, binds its completed attachments and tells the other members; [echo] also tells the author's sockets. */
    private fun send(user: StubUser, roomId: String, request: SendMessageRequest, echo: Boolean): MessageDto = locked {
        val room = room(user, roomId)
        val repeated = room.messages.indexOfFirst { it.authorId == user.id && it.clientMessageId == request.clientMessageId }
        if (repeated >= 0) return@locked room.view(repeated).also { if (echo) emit(listOf(user.id), RealtimeEvent("message", roomId, it)) }
        if (request.clientMessageId.isBlank() || request.clientMessageId.length > 256) refuse(400, "client_message_id_invalid")
        if (request.text.length > 4_000) refuse(400, "message_too_long")
        if (request.text.isBlank() && request.attachments.isEmpty()) refuse(400, "message_empty")
        val attached = request.attachments.map { given ->
            val upload = uploads[given.id]?.takeIf {
                it.attachment.ready && it.attachment.messageId == null && it.attachment.roomId == roomId && it.attachment.uploaderUserId == user.id
            } ?: refuse(409, "attachment_not_ready")
            upload.attachment.run { AttachmentDto(attachmentId, kind, fileName, contentType, sizeBytes, sha256Base64Url) }
        }
        val message = MessageDto(
            "msg-${randomId()}", roomId, user.id, user.name, request.text, Instant.now().toString(), request.clientMessageId,
            attached, contentEnvelope = request.contentEnvelope,
        )
        attached.forEach { uploads.getValue(it.id).run { attachment = attachment.copy(messageId = message.id, lifecycleStatus = AttachmentUploadStatus.Bound) } }
        room.messages += message
        room.view(room.messages.lastIndex).also { emit(if (echo) room.members.keys else room.others(user.id), RealtimeEvent("message", roomId, it)) }
    }

    /** Moves the member's read or delivered mark forward (a read counts as delivered too) and tells the other members. */
    private fun mark(user: StubUser, roomId: String, messageId: String, read: Boolean): StatusResponse = locked {
        val room = room(user, roomId)
        val index = room.position(messageId).takeIf { it >= 0 } ?: refuse(404, "message_not_found")
        val member = room.members.getValue(user.id)
        room.members[user.id] = member.copy(
            lastDeliveredMessageId = if (index > room.position(member.lastDeliveredMessageId)) messageId else member.lastDeliveredMessageId,
            lastReadMessageId = if (read && index > room.position(member.lastReadMessageId)) messageId else member.lastReadMessageId,
        )
        emit(room.others(user.id), RealtimeEvent(if (read) "read" else "delivered", roomId, userId = user.id, displayName = user.name, messageId = messageId))
        StatusResponse("ok")
    }

    private fun RoutingContext.createUpload(user: StubUser, request: CreateAttachmentUploadRequest): AttachmentUploadDto = locked {
        val room = room(user)
        if (request.sizeBytes !in 1..MaxAttachmentBytes) refuse(413, "attachment_too_large")
        if (request.fileName.isBlank() || request.contentType.isBlank()) refuse(400, "attachment_invalid")
        val id = "att-${randomId()}"
        val expiresAt = nowSeconds() + 900
        val upload = Upload(request.run {
            PendingAttachmentDto(id, room.id, user.id, clientUploadId, kind, fileName, contentType, sizeBytes, sha256Base64Url, expiresAt)
        }, randomToken(32))
        uploads[id] = upload
        AttachmentUploadDto(id, "$baseUrl/uploads/${upload.grant}", expiresAt, mapOf("Content-Type" to request.contentType))
    }

    /** The grant's URL is the capability: no bearer token, but the declared Content-Type and at most the declared size. */
    private suspend fun acceptUpload(call: ApplicationCall) {
        val upload = locked { uploads.values.firstOrNull { it.grant == call.parameters["grant"] && !it.attachment.ready } }
        val refusal = when {
            upload == null || upload.attachment.expiresAtEpochSeconds < nowSeconds() -> Refusal(404, "upload_not_found")
            call.request.header(HttpHeaders.ContentType)?.substringBefore(';')?.trim() != upload.attachment.contentType ->
                Refusal(400, "content_type_mismatch")
            else -> null
        }
        if (refusal != null) return call.refusal(refusal)
        val bytes = call.receive<ByteArray>()
        if (bytes.size > upload!!.attachment.sizeBytes) return call.refusal(Refusal(413, "attachment_too_large"))
        locked { upload.bytes = bytes }
        call.respond(HttpStatusCode.OK)
    }

    /** Checks the stored bytes against the declared size and SHA-256 and makes a thumbnail of an image. */
    private fun RoutingContext.complete(user: StubUser): PendingAttachmentDto = locked {
        val room = room(user)
        val upload = uploads[call.parameters["attachmentId"]]?.takeIf { it.attachment.roomId == room.id && it.attachment.uploaderUserId == user.id }
            ?: refuse(404, "attachment_not_found")
        if (upload.attachment.ready) return@locked upload.attachment
        val bytes = upload.bytes ?: refuse(409, "attachment_not_uploaded")
        val digest = base64Url(MessageDigest.getInstance("SHA-256").digest(bytes))
        if (bytes.size.toLong() != upload.attachment.sizeBytes || digest != upload.attachment.sha256Base64Url) {
            upload.attachment = upload.attachment.copy(lifecycleStatus = AttachmentUploadStatus.Rejected)
            refuse(409, "attachment_verification_failed")
        }
        val image = if (upload.attachment.kind == AttachmentKind.Image) runCatching { ImageIO.read(bytes.inputStream()) }.getOrNull() else null
        upload.thumbnail = image?.let(::thumbnail)
        upload.attachment = upload.attachment.copy(
            ready = true, lifecycleStatus = AttachmentUploadStatus.Ready, width = image?.width, height = image?.height,
            thumbnailReady = upload.thumbnail != null, thumbnailContentType = upload.thumbnail?.let { "image/png" },
            thumbnailSizeBytes = upload.thumbnail?.size?.toLong(),
        )
        upload.attachment
    }

    /** The uploader reads a completed attachment; the room's members once a message carries it. */
    private fun RoutingContext.readableUpload(user: StubUser): Upload = locked {
        uploads[call.parameters["attachmentId"]]?.takeIf {
            it.attachment.ready && (it.attachment.uploaderUserId == user.id ||
                it.attachment.messageId != null && rooms[it.attachment.roomId]?.members?.contains(user.id) == true)
        } ?: refuse(404, "attachment_not_found")
    }

    private fun RoutingContext.startCall(user: StubUser, request: StartCallRequest): CallInvitationDto = locked {
        val room = room(user)
        val invitationId = "call-${randomId()}"
        val url = "$callBaseUrl/call/${room.id}?invitation=$invitationId&media=${request.media.name.lowercase()}"
        val now = nowSeconds()
        val session = CallSessionDto(room.id, room.kind, "superchat-stub", "conference-${randomId()}", url, url, null, request.media, invitationId)
        val invitation = CallInvitationDto(invitationId, session, user.id, user.name, now, now + 60)
        calls[invitationId] = invitation
        emit(room.others(user.id), RealtimeEvent(
            "call_invite", room.id, userId = user.id, displayName = user.name, call = session, callInvitationId = invitationId,
            callExpiresAt = Instant.ofEpochSecond(now + 60).toString(), callExpiresAtEpochSeconds = now + 60,
            initiatorUserId = user.id, initiatorDisplayName = user.name,
        ))
        invitation
    }

    private fun RoutingContext.respondToCall(user: StubUser, action: CallAction): CallResponseDto = locked {
        val room = room(user)
        val invitation = calls[call.parameters["invitationId"]]?.takeIf { it.session.roomId == room.id }
            ?: refuse(404, "call_not_found")
        if (invitation.endedAtEpochSeconds != null) refuse(409, "call_ended")
        if (action != CallAction.End && invitation.expiresAtEpochSeconds < nowSeconds()) refuse(409, "call_expired")
        if (action != CallAction.Accept) calls[invitation.invitationId] = invitation.copy(endedAtEpochSeconds = nowSeconds())
        val actionName = StubJson.encodeToJsonElement(CallAction.serializer(), action).jsonPrimitive.content
        emit(room.others(user.id), RealtimeEvent(
            "call_response", room.id, userId = user.id, displayName = user.name, callInvitationId = invitation.invitationId, callAction = actionName,
        ))
        CallResponseDto(invitation.invitationId, room.id, action, user.id, user.name)
    }

    private fun createInvite(user: StubUser, request: CreateAdmissionInviteRequest): CreatedAdmissionInviteDto = locked {
        if (user.id !in settings.admins) refuse(403, "forbidden")
        val phone = request.phoneNumber.filter { it !in " -()" }
        if (!Regex("\\+?[0-9]{7,15}").matches(phone)) refuse(400, "phone_invalid")
        if (request.expiresInSeconds !in 60..30L * 24 * 3600) refuse(400, "expiry_invalid")
        val code = (1..8).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random(random) }.joinToString("")
        val invite = AdmissionInviteDto(
            "invite-${randomId()}", code.take(2) + "••••••", "•••" + phone.takeLast(4), "pending", user.id,
            Instant.now().toString(), nowSeconds() + request.expiresInSeconds,
        )
        CreatedAdmissionInviteDto(invite, code)
    }

    /** A socket command: typing goes to the other members; a message is sent as over REST and echoed to the author with its clientMessageId. */
    private fun command(user: StubUser, frame: String, socket: WebSocketSession) {
        val command = runCatching { StubJson.decodeFromString(RealtimeCommand.serializer(), frame) }.getOrNull()
        try {
            when (command?.type) {
                "typing" -> locked {
                    val room = room(user, command.roomId)
                    emit(room.others(user.id), RealtimeEvent("typing", room.id, userId = user.id, displayName = user.name, typing = command.typing))
                }
                "message" -> send(user, command.roomId, command.run {
                    SendMessageRequest(clientMessageId.orEmpty(), text, attachments, replyToMessageId, contentEnvelope)
                }, echo = true)
                else -> refuse(400, "command_unsupported")
            }
        } catch (refusal: Refusal) {
            socket.outgoing.trySend(Frame.Text(StubJson.encodeToString(RealtimeEvent.serializer(), RealtimeEvent("error", command?.roomId.orEmpty()))))
        }
    }

    private fun thumbnail(image: BufferedImage): ByteArray {
        val scale = minOf(1.0, 256.0 / maxOf(image.width, image.height))
        val width = maxOf(1, (image.width * scale).toInt())
        val height = maxOf(1, (image.height * scale).toInt())
        val scaled = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        scaled.createGraphics().apply { drawImage(image.getScaledInstance(width, height, java.awt.Image.SCALE_SMOOTH), 0, 0, null); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(scaled, "png", it) }.toByteArray()
    }

    private fun randomId() = (1..12).joinToString("") { "0123456789abcdef".random(random).toString() }

    private companion object {
        const val TicketPrefix = "superchat.ticket."
        const val MaxAttachmentBytes = 25L * 1024 * 1024
        val random = java.security.SecureRandom().asKotlinRandom()
    }
}
