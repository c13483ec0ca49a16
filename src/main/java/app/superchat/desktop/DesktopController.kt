/*
 * Runs the desktop chat client. One HTTP client is shared by the OIDC, REST and realtime clients,
 * and every UI state change goes through dispatch, which applies SuperchatReducer to a
 * MutableStateFlow that the UI reads as state. Both sign-in and a restored vault session pass
 * through connect, which refreshes tokens, saves them, fetches the server session, loads rooms and
 * the directory, starts realtime and starts a token refresh loop. Realtime events become reducer
 * actions and REST reloads. Before loading a room or marking it read, the code checks request
 * generations and the window and overlay visibility.
 */
package app.superchat.desktop

import app.superchat.SuperchatAction
import app.superchat.SuperchatReducer
import app.superchat.SuperchatState
import app.superchat.messaging.client.MessagingAuthSession
import app.superchat.messaging.client.MessagingRemoteException
import app.superchat.messaging.client.MessagingRestClient
import app.superchat.messaging.client.RealtimeMessagingClient
import app.superchat.messaging.domain.AttachmentDto
import app.superchat.messaging.domain.AttachmentKind
import app.superchat.messaging.domain.CallAction
import app.superchat.messaging.domain.CallInvitationDto
import app.superchat.messaging.domain.CallMedia
import app.superchat.messaging.domain.CreateAdmissionInviteRequest
import app.superchat.messaging.domain.CreateRoomRequest
import app.superchat.messaging.domain.DirectoryUserDto
import app.superchat.messaging.domain.MemberSeed
import app.superchat.messaging.domain.RealtimeCommand
import app.superchat.messaging.domain.RealtimeEvent
import app.superchat.messaging.domain.RoomKind

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.serialization.kotlinx.json.json

import kotlinx.serialization.json.Json

import java.awt.Desktop
import java.net.ConnectException
import java.nio.file.Path
import java.time.Instant
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Construction starts work at once: init subscribes to the realtime flows and begins restoring a
 * saved session. The instance should therefore be created once and released with close, which
 * cancels that work and closes the HTTP client.
 */
class DesktopController(
    val config: DesktopConfig = DesktopConfig.fromSystem(),
    internal val vault: WindowsSessionVault = WindowsSessionVault(),
) : AutoCloseable {
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling its siblings.
     * Dispatchers.Main means coroutine code here touches the plain mutable fields on one thread,
     * and blocking vault work is moved off it with withContext(Dispatchers.IO).
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val http = HttpClient(CIO) {
        // ignoreUnknownKeys lets responses carry fields the DTOs do not declare. encodeDefaults
        // keeps default-valued properties in request bodies.
        install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true; encodeDefaults = true }) }
        install(WebSockets)
    }
    private val oidc = DesktopOidcClient(http, config)
    /**
     * A null value means signed out. The refresh loop in connect stops when it sees null here.
     */
    private var oidcSession: DesktopOidcSession? = null
    /**
     * The REST and realtime clients read this through lambdas on each use, so a token swapped in
     * by the refresh loop takes effect without rebuilding them.
     */
    private var messagingSession: MessagingAuthSession? = null
    private var refreshJob: Job? = null
    internal val rest = MessagingRestClient(http, config.apiBaseUrl) { messagingSession }
    private val realtime = RealtimeMessagingClient(http, config.apiBaseUrl, scope, { messagingSession })
    private val mutableState = MutableStateFlow(SuperchatState())
    val state: StateFlow<SuperchatState> = mutableState.asStateFlow()
    /**
     * Maps attachment id to thumbnail bytes, holding at most MaxCachedAttachmentPreviews entries
     * in insertion order.
     */
    private val mutableAttachmentPreviews = MutableStateFlow<Map<String, ByteArray>>(emptyMap())
    val attachmentPreviews: StateFlow<Map<String, ByteArray>> = mutableAttachmentPreviews.asStateFlow()
    /**
     * Holds the ids of thumbnail downloads in flight, so repeated calls for the same attachment
     * start only one download.
     */
    private val attachmentPreviewLoads = mutableSetOf<String>()
    internal val roomSendGuard = RoomSendGuard()
    val sendingRoomIds: StateFlow<Set<String>> = roomSendGuard.activeRoomIds
    /**
     * Merges bursts of room-list refresh requests; see requestRoomsSynchronization.
     */
    private val roomsRefreshGate = ConflatedRefreshGate()
    /**
     * Generations for openRoom. A newer call or a selection change makes older in-flight loads
     * drop their results.
     */
    private val openRoomRequests = RequestGenerationGate()
    /**
     * Generations for reads triggered by visibility. These are invalidated whenever the
     * conversation is hidden, another room is opened or the selection changes.
     */
    private val visibilityReadRequests = RequestGenerationGate()
    /**
     * These flags feed updateConversationVisibility. The UI sets the window and surface flags,
     * while dispatch sets stateBlockingOverlayOpen from reducer state.
     */
    private var windowFocused = false
    private var windowIconified = false
    private var chatsSectionVisible = false
    private var uiBlockingOverlayOpen = false
    private var stateBlockingOverlayOpen = false
    internal var conversationActuallyVisible = false

    init {
        // Mirrors the realtime connection flag into state so the UI can show it.
        scope.launch { realtime.connected.collect { dispatch(SuperchatAction.SetRealtimeConnected(it)) } }
        scope.launch { realtime.events.collect(::handleRealtimeEvent) }
        restoreSession()
    }

    fun signIn() {
        // Ignoring calls while loading keeps a second authorization flow from starting alongside
        // the first.
        if (state.value.isLoading) return
        scope.launch {
            dispatch(SuperchatAction.SetLoading(true))
            try {
                val authorized = oidc.authorize()
                withContext(Dispatchers.IO) { vault.save(authorized) }
                connect(authorized)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Throwable) {
                dispatch(SuperchatAction.SignInFailed(userMessage(cause)))
            }
        }
    }

    /**
     * Invalidation runs synchronously before the coroutine starts, so in-flight room loads stop
     * acting at their next check. The token refresh and realtime stop first, then both sessions
     * are cleared so later REST calls carry no token. Cached previews are wiped, the vault is
     * cleared, and the reducer SignOut comes last.
     */
    fun signOut() {
        invalidateSelectedRoomRequests()
        scope.launch {
            refreshJob?.cancel()
            realtime.stop()
            oidcSession = null
            messagingSession = null
            clearAttachmentPreviews()
            withContext(Dispatchers.IO) { vault.clear() }
            dispatch(SuperchatAction.SignOut)
        }
    }

    fun refreshRooms() {
        launchOperation {
            val rooms = rest.rooms().rooms
            dispatch(SuperchatAction.RoomsLoaded(rooms))
        }
    }

    fun openRoom(roomId: String) {
        // Reopening the already selected room does nothing, so its messages are not reloaded.
        if (state.value.selectedRoomId == roomId) return
        // The generation is taken before launching, so a quicker second openRoom call supersedes
        // this one even before its coroutine runs. For example, opening A takes generation 1 and
        // opening B takes generation 2, so A's coroutine stops at its next check.
        val requestGeneration = openRoomRequests.next()
        // This stops a visibility-driven read of the previous room from marking it read after the
        // switch.
        visibilityReadRequests.invalidate()
        scope.launch {
            if (!openRoomRequests.isCurrent(requestGeneration)) return@launch
            try {
                // The OpenRoom action changes the selection. dispatch does not invalidate
                // openRoomRequests for this action, because that would cancel the request making
                // the change.
                dispatch(SuperchatAction.OpenRoom(roomId))
            } catch (cause: Throwable) {
                if (openRoomRequests.isCurrent(requestGeneration)) dispatch(SuperchatAction.Fail(userMessage(cause)))
                return@launch
            }
            // Each await below can outlast a newer openRoom, closeRoom or signOut, so the
            // generation and the selected room are checked again after each one before state is
            // touched.
            if (!isCurrentOpenRoomRequest(requestGeneration, roomId)) return@launch
            try {
                val details = rest.roomDetails(roomId)
                if (!isCurrentOpenRoomRequest(requestGeneration, roomId)) return@launch
                val page = rest.messages(roomId, limit = 100)
                if (!isCurrentOpenRoomRequest(requestGeneration, roomId)) return@launch
                dispatch(SuperchatAction.RoomDetailsLoaded(details))
                if (!isCurrentOpenRoomRequest(requestGeneration, roomId)) return@launch
                dispatch(SuperchatAction.MessagesLoaded(roomId, page.messages))
                // Messages still load while the conversation is hidden, but they are marked read
                // only when it is really visible.
                if (!canMarkOpenRoomRead(requestGeneration, roomId)) return@launch
                // An empty page has nothing to mark read, so the room-list reload is skipped too.
                val latest = page.messages.lastOrNull() ?: return@launch
                rest.markRead(roomId, latest.id)
                // Reload the room list so the sidebar reflects the server's read state.
                if (!isCurrentOpenRoomRequest(requestGeneration, roomId)) return@launch
                val rooms = rest.rooms().rooms
                if (!isCurrentOpenRoomRequest(requestGeneration, roomId)) return@launch
                dispatch(SuperchatAction.RoomsSynchronized(rooms))
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Throwable) {
                // Errors from a superseded request are dropped so they do not show against the
                // room now open.
                if (isCurrentOpenRoomRequest(requestGeneration, roomId)) {
                    dispatch(SuperchatAction.Fail(userMessage(cause)))
                }
            }
        }
    }

    fun closeRoom() {
        // Both generations are invalidated so that no pending load brings back or marks read the
        // room being closed.
        invalidateSelectedRoomRequests()
        dispatch(SuperchatAction.CloseRoom)
    }

    fun searchDirectory(query: String) {
        launchOperation {
            // A blank or whitespace-only query is sent as null rather than as an empty string.
            val users = rest.directory(query.trim().ifEmpty { null }).users
            dispatch(SuperchatAction.DirectoryLoaded(users))
        }
    }

    fun createDirect(user: DirectoryUserDto) {
        launchOperation {
            val room = rest.createRoom(
                CreateRoomRequest(RoomKind.Direct, user.displayName, listOf(MemberSeed(user.userId, user.displayName))),
            )
            dispatch(SuperchatAction.RoomCreated(room))
            // openRoom launches its own coroutine. Its generation guards apply from here, and it
            // returns early if the new room is already selected.
            openRoom(room.id)
        }
    }

    fun sendMessage(text: String) {
        val roomId = state.value.selectedRoomId ?: return
        val body = text.trim()
        if (body.isEmpty()) return
        // Only one send per room runs at a time; extra calls while one is in flight are dropped.
        // The finally block in sendTextMessage releases the room.
        if (!roomSendGuard.tryAcquire(roomId)) return
        scope.launch { sendTextMessage(roomId, body, text) }
    }

    fun updateDraft(text: String) {
        val roomId = state.value.selectedRoomId ?: return
        // The stored draft is capped at MaxMessageCharacters. A 4,500-character paste keeps its
        // first 4,000 characters. The typing indicator below is true when the full text has any
        // non-whitespace character, and a command is sent on every change.
        dispatch(SuperchatAction.DraftChanged(roomId, text.take(MaxMessageCharacters)))
        scope.launch {
            realtime.send(RealtimeCommand(RealtimeCommand.TypeTyping, roomId, typing = text.isNotBlank()))
        }
    }

    fun sendAttachment(path: Path) {
        val roomId = state.value.selectedRoomId ?: return
        // The name, type and size checks run in sendAttachmentFile, which reports failures as Fail.
        scope.launch { sendAttachmentFile(path, roomId) }
    }

    fun openAttachment(attachment: AttachmentDto) {
        scope.launch {
            try {
                val bytes = rest.downloadAttachment(attachment.id)
                // A body whose length differs from the declared sizeBytes throws before anything
                // is written. The error is reported through userMessage's generic branch.
                require(bytes.size.toLong() == attachment.sizeBytes) { "desktop_attachment_size_mismatch" }
                val destination = withContext(Dispatchers.IO) { attachmentDestination(attachment, bytes) }
                // Where the platform lacks Desktop support, the file is still written but nothing
                // opens it and no error is shown.
                if (Desktop.isDesktopSupported()) Desktop.getDesktop().open(destination.toFile())
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Throwable) {
                dispatch(SuperchatAction.Fail(userMessage(cause)))
            }
        }
    }

    fun loadAttachmentPreview(attachment: AttachmentDto) {
        // Downloads happen only for thumbnail candidates while a messaging session exists. Cached
        // ids return early, and so do ids already loading, because add returns false for them.
        if (!isAttachmentThumbnailCandidate(attachment) || messagingSession == null) return
        if (mutableAttachmentPreviews.value.containsKey(attachment.id) || !attachmentPreviewLoads.add(attachment.id)) return
        scope.launch {
            try {
                val bytes = rest.downloadAttachmentThumbnail(attachment.id)
                val safeThumbnail = withContext(Dispatchers.IO) { isSafeAttachmentThumbnail(bytes) }
                if (!safeThumbnail) {
                    // Rejected thumbnail bytes are zeroed and not cached.
                    bytes.fill(0)
                    return@launch
                }
                mutableAttachmentPreviews.update { previews ->
                    buildMap {
                        // buildMap keeps insertion order, so taking the last
                        // MaxCachedAttachmentPreviews - 1 entries drops the oldest. With 6 cached,
                        // 5 are kept and the new one makes 6 again.
                        previews.entries
                            .toList()
                            .takeLast(MaxCachedAttachmentPreviews - 1)
                            .forEach { (id, value) -> put(id, value) }
                        put(attachment.id, bytes)
                    }
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Throwable) {
                // A failed preview leaves the attachment without a thumbnail.
            } finally {
                // Removing the id in finally, even after failure or rejection, lets a later call
                // try the same attachment again.
                attachmentPreviewLoads.remove(attachment.id)
            }
        }
    }

    fun startAudioCall() = startCall(CallMedia.Audio)
    fun startVideoCall() = startCall(CallMedia.Video)

    private fun startCall(media: CallMedia) {
        val roomId = state.value.selectedRoomId ?: return
        scope.launch {
            try {
                // The active call is set before the browser opens. If Desktop is unsupported,
                // openCallInBrowser's require throws and the user gets the generic failure
                // message.
                val invitation = rest.startCall(roomId, media)
                dispatch(SuperchatAction.SetActiveCall(invitation))
                openCallInBrowser(invitation)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Throwable) {
                dispatch(SuperchatAction.Fail(userMessage(cause)))
            }
        }
    }

    fun acceptIncomingCall() {
        val invitation = state.value.incomingCall ?: return
        scope.launch {
            try {
                // The incoming call is cleared and the call made active only after the server
                // accepts the response. If the request fails, the invitation stays shown.
                rest.respondToCall(invitation.session.roomId, invitation.invitationId, CallAction.Accept)
                dispatch(SuperchatAction.SetIncomingCall(null))
                dispatch(SuperchatAction.SetActiveCall(invitation))
                openCallInBrowser(invitation)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Throwable) {
                dispatch(SuperchatAction.Fail(userMessage(cause)))
            }
        }
    }

    fun declineIncomingCall() {
        val invitation = state.value.incomingCall ?: return
        // The invitation is cleared locally before the server is told. Any failure of the decline
        // request is swallowed by runCatching.
        dispatch(SuperchatAction.SetIncomingCall(null))
        scope.launch {
            runCatching { rest.respondToCall(invitation.session.roomId, invitation.invitationId, CallAction.Decline) }
        }
    }

    fun createAdmissionInvite(phoneNumber: String) {
        // Callers who are not tenant administrators return silently. The phone number is passed on
        // unchanged.
        if (!state.value.tenantAdministrator) return
        launchOperation {
            val invite = rest.createAdmissionInvite(CreateAdmissionInviteRequest(phoneNumber))
            dispatch(SuperchatAction.AdmissionInviteCreated(invite.inviteCode))
        }
    }

    fun dismissAdmissionInvite() = dispatch(SuperchatAction.DismissAdmissionInvite)
    fun clearError() = dispatch(SuperchatAction.ClearError)

    fun updateWindowVisibility(windowFocused: Boolean, windowMinimized: Boolean) {
        this.windowFocused = windowFocused
        windowIconified = windowMinimized
        updateConversationVisibility()
    }

    fun updateConversationSurfaceVisibility(
        chatsVisible: Boolean,
        blockingOverlayOpen: Boolean,
    ) {
        chatsSectionVisible = chatsVisible
        uiBlockingOverlayOpen = blockingOverlayOpen
        updateConversationVisibility()
    }

    private fun restoreSession() {
        scope.launch {
            // With no saved session nothing happens and the user stays signed out.
            val saved = withContext(Dispatchers.IO) { vault.load() } ?: return@launch
            try {
                connect(oidc.refresh(saved))
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Throwable) {
                withContext(Dispatchers.IO) { vault.clear() }
                dispatch(SuperchatAction.SignOut)
            }
        }
    }

    private suspend fun connect(source: DesktopOidcSession) {
        val fresh = oidc.refresh(source)
        oidcSession = fresh
        withContext(Dispatchers.IO) { vault.save(fresh) }
        // A provisional session lets the REST client authenticate the session request.
        messagingSession = MessagingAuthSession(fresh.accessToken, "oidc", fresh.displayName, true)
        val serverSession = rest.session()
        messagingSession = requireNotNull(messagingSession).copy(
            userId = serverSession.userId,
            displayName = serverSession.displayName,
        )
        dispatch(SuperchatAction.SignIn(serverSession.displayName))
        dispatch(SuperchatAction.SessionEstablished(
            userId = serverSession.userId,
            displayName = serverSession.displayName,
            tenantAdmin = "superchat_tenant_admin" in serverSession.roles,
        ))
        val rooms = rest.rooms().rooms
        dispatch(SuperchatAction.RoomsLoaded(rooms))
        val directory = rest.directory().users
        dispatch(SuperchatAction.DirectoryLoaded(directory))
        // Realtime starts only after the session, rooms and directory are loaded, so the first
        // events arrive on top of loaded state.
        realtime.start()
        // The old loop is cancelled first, so a reconnect never leaves two refresh loops running.
        refreshJob?.cancel()
        refreshJob = scope.launch {
            while (true) {
                delay(RefreshPollMillis)
                // The loop ends once signOut has cleared oidcSession.
                val current = oidcSession ?: return@launch
                runCatching { oidc.refresh(current) }
                    .onSuccess { refreshed ->
                        if (refreshed != current) {
                            oidcSession = refreshed
                            messagingSession = messagingSession?.copy(token = refreshed.accessToken)
                            withContext(Dispatchers.IO) { vault.save(refreshed) }
                        }
                    }
                    .onFailure { if (Instant.now().epochSecond >= current.expiresAtEpochSeconds) signOut() }
            }
        }
    }

    internal fun handleRealtimeEvent(event: RealtimeEvent) {
        when (event.type) {
            RealtimeEvent.TypeRoomChanged -> requestRoomsSynchronization()
            RealtimeEvent.TypeMessage -> {
                val message = event.message ?: return
                // The message is reduced into state before visibility and notification are worked
                // out.
                dispatch(SuperchatAction.ReceiveMessage(message))

                // The check compares the author with the session's user id. With no session that
                // id is null, so any message with a non-null author counts as incoming.
                val incomingMessage = message.authorId != messagingSession?.userId
                val visibleSelectedRoom =
                    conversationActuallyVisible && state.value.selectedRoomId == message.roomId
                if (requiresImmediateRoomsRefresh(
                        authorId = message.authorId,
                        currentUserId = messagingSession?.userId,
                        conversationVisible = visibleSelectedRoom,
                    )
                ) {
                    requestRoomsSynchronization()
                }
                if (incomingMessage) {
                    scope.launch {
                        notifyIncomingMessage(
                            message = message,
                            controller = this@DesktopController,
                            conversationVisible = visibleSelectedRoom,
                        )
                    }
                }
            }
            // Typing events from the current user are echoes of this client's own commands and are
            // dropped.
            RealtimeEvent.TypeTyping -> event.userId?.takeIf { it != messagingSession?.userId }?.let { userId ->
                dispatch(SuperchatAction.TypingChanged(event.roomId, userId, event.typing))
            }
            RealtimeEvent.TypeRead -> {
                scope.launch {
                    // Read and message-change events reload the latest 100 messages, not a single
                    // message. A failed reload is ignored and the current list stays.
                    runCatching { rest.messages(event.roomId, limit = 100).messages }
                        .onSuccess { dispatch(SuperchatAction.MessagesLoaded(event.roomId, it)) }
                }

                if (requiresRoomsRefreshForReadEvent(
                        actorUserId = event.userId,
                        currentUserId = messagingSession?.userId,
                    )
                ) {
                    requestRoomsSynchronization()
                }
            }
            RealtimeEvent.TypeMessageUpdated, RealtimeEvent.TypeDelivered,
            RealtimeEvent.TypeMessageDeleted, RealtimeEvent.TypeReactionUpdated -> {
                scope.launch {
                    runCatching { rest.messages(event.roomId, limit = 100).messages }
                        .onSuccess { dispatch(SuperchatAction.MessagesLoaded(event.roomId, it)) }
                }
            }
            RealtimeEvent.TypeCallInvite -> receiveCall(event)
            RealtimeEvent.TypeCallResponse -> {
                // Only "decline" and "end" clear the call state, and they clear both the active
                // and the incoming call. Any other call action is ignored.
                if (event.callAction in setOf("decline", "end")) {
                    dispatch(SuperchatAction.SetActiveCall(null))
                    dispatch(SuperchatAction.SetIncomingCall(null))
                }
            }
            RealtimeEvent.TypeError -> dispatch(SuperchatAction.Fail("Сервер отклонил операцию"))
        }
    }

    private fun receiveCall(event: RealtimeEvent) {
        // An invite missing its call, invitation id or expiry is ignored.
        val session = event.call ?: return
        val invitationId = event.callInvitationId ?: return
        val expiresAt = event.callExpiresAtEpochSeconds ?: return
        val now = Instant.now().epochSecond
        // The current user's own invites are ignored, and so are expired ones. Expiry uses a
        // strict comparison, so an invite whose expiry equals the current second is not shown.
        // createdAtEpochSeconds is taken from the local clock.
        if (event.initiatorUserId != messagingSession?.userId && expiresAt > now) {
            dispatch(SuperchatAction.SetIncomingCall(CallInvitationDto(
                invitationId = invitationId,
                session = session.copy(invitationId = invitationId),
                initiatorUserId = event.initiatorUserId.orEmpty(),
                initiatorDisplayName = event.initiatorDisplayName ?: "Собеседник",
                createdAtEpochSeconds = now,
                expiresAtEpochSeconds = expiresAt,
            )))
        }
    }

    private fun openCallInBrowser(invitation: CallInvitationDto) {
        require(Desktop.isDesktopSupported()) { "desktop_system_browser_unavailable" }
        // The URL is built by config.callUrl from the room, invitation and media. browse hands it
        // to the system browser.
        Desktop.getDesktop().browse(
            config.callUrl(invitation.session.roomId, invitation.invitationId, invitation.session.media),
        )
    }

    internal fun requestRoomsSynchronization() {
        // Only a request the gate accepts starts a fetch loop. The loop keeps fetching while
        // takePending reports another request, so a burst of room events leads to a few fetches. A
        // fetch that fails skips dispatch, and the loop goes on.
        if (!roomsRefreshGate.request()) return
        scope.launch {
            try {
                while (roomsRefreshGate.takePending()) {
                    runCatching { rest.rooms().rooms }
                        .onSuccess { rooms -> dispatch(SuperchatAction.RoomsSynchronized(rooms)) }
                }
            } finally {
                // Resetting in finally lets a later request start a new loop even after this one
                // is cancelled.
                roomsRefreshGate.reset()
            }
        }
    }

    private fun updateConversationVisibility() {
        val wasVisible = conversationActuallyVisible
        // The two overlay flags are ORed, so either a UI overlay or an error, registration code or
        // incoming call in state hides the conversation.
        val isVisible = isConversationActuallyVisible(
            windowFocused = windowFocused,
            windowIconified = windowIconified,
            chatsSectionVisible = chatsSectionVisible,
            blockingOverlayOpen = uiBlockingOverlayOpen || stateBlockingOverlayOpen,
        )
        conversationActuallyVisible = isVisible
        if (!isVisible) {
            // Hiding invalidates in-flight visibility reads, so a response that arrives after the
            // window loses focus is not marked read.
            visibilityReadRequests.invalidate()
            return
        }

        val selectedRoomId = state.value.selectedRoomId
        if (!shouldLoadSelectedRoomOnVisibilityReturn(wasVisible, isVisible, selectedRoomId != null)) {
            return
        }

        // This relies on the check above having been passed selectedRoomId != null as its last
        // argument.
        val visibleRoomId = requireNotNull(selectedRoomId)
        requestVisibleSelectedRoomRead(visibleRoomId)
    }

    /**
     * This follows the openRoom sequence without loading details. Every step also requires the
     * conversation to stay visible. Failures are silent because no user action started the
     * request.
     */
    private fun requestVisibleSelectedRoomRead(roomId: String) {
        val requestGeneration = visibilityReadRequests.next()
        scope.launch {
            try {
                val page = rest.messages(roomId, limit = 100)
                if (!isCurrentVisibilityReadRequest(requestGeneration, roomId)) return@launch
                dispatch(SuperchatAction.MessagesLoaded(roomId, page.messages))
                if (!isCurrentVisibilityReadRequest(requestGeneration, roomId)) return@launch
                val latest = page.messages.lastOrNull() ?: return@launch
                rest.markRead(roomId, latest.id)
                // Reload the room list so the sidebar reflects the server's read state.
                if (!isCurrentVisibilityReadRequest(requestGeneration, roomId)) return@launch
                val rooms = rest.rooms().rooms
                if (!isCurrentVisibilityReadRequest(requestGeneration, roomId)) return@launch
                dispatch(SuperchatAction.RoomsSynchronized(rooms))
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Throwable) {
                return@launch
            }
        }
    }

    private fun isCurrentOpenRoomRequest(requestGeneration: Long, roomId: String): Boolean =
        isCurrentSelectedRoomRequest(
            requestCurrent = openRoomRequests.isCurrent(requestGeneration),
            requestedRoomId = roomId,
            selectedRoomId = state.value.selectedRoomId,
        )

    private fun canMarkOpenRoomRead(requestGeneration: Long, roomId: String): Boolean =
        canMarkSelectedRoomRead(
            requestCurrent = openRoomRequests.isCurrent(requestGeneration),
            requestedRoomId = roomId,
            selectedRoomId = state.value.selectedRoomId,
            conversationVisible = conversationActuallyVisible,
        )

    /**
     * Visibility is part of every check in the visibility read, so it is used for each step and
     * not only for the read mark.
     */
    private fun isCurrentVisibilityReadRequest(requestGeneration: Long, roomId: String): Boolean =
        canMarkSelectedRoomRead(
            requestCurrent = visibilityReadRequests.isCurrent(requestGeneration),
            requestedRoomId = roomId,
            selectedRoomId = state.value.selectedRoomId,
            conversationVisible = conversationActuallyVisible,
        )

    private fun invalidateSelectedRoomRequests() {
        openRoomRequests.invalidate()
        visibilityReadRequests.invalidate()
    }

    /**
     * Loading is set on start and cleared on success. On failure Fail is dispatched instead of
     * SetLoading(false).
     */
    private fun launchOperation(block: suspend () -> Unit) {
        scope.launch {
            dispatch(SuperchatAction.SetLoading(true))
            try {
                block()
                dispatch(SuperchatAction.SetLoading(false))
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Throwable) {
                dispatch(SuperchatAction.Fail(userMessage(cause)))
            }
        }
    }

    internal fun dispatch(action: SuperchatAction) {
        val previousSelectedRoomId = state.value.selectedRoomId
        // MutableStateFlow.update may rerun the reducer on contention, so the selection is
        // compared only after it completes.
        mutableState.update { SuperchatReducer.reduce(it, action) }
        val updatedState = state.value
        // A selection change from anything but OpenRoom, such as CloseRoom or SignOut, invalidates
        // both generations. OpenRoom keeps its own generation.
        if (updatedState.selectedRoomId != previousSelectedRoomId) {
            visibilityReadRequests.invalidate()
            if (action !is SuperchatAction.OpenRoom) openRoomRequests.invalidate()
        }
        val blockingOverlayOpen = updatedState.errorMessage != null ||
            updatedState.webRegistrationCode != null ||
            updatedState.incomingCall != null
        // Visibility is recomputed only when this flag changes. An error appearing hides the
        // conversation, and clearing it may reload and mark read the selected room.
        if (blockingOverlayOpen != stateBlockingOverlayOpen) {
            stateBlockingOverlayOpen = blockingOverlayOpen
            updateConversationVisibility()
        }
    }

    internal fun userMessage(cause: Throwable): String = when (cause) {
        is MessagingRemoteException -> when (cause.status.value) {
            401 -> "Сессия истекла. Войдите снова."
            403 -> "Недостаточно прав для этой операции."
            413 -> "Файл превышает допустимый размер."
            429 -> "Слишком много запросов. Попробуйте позднее."
            else -> "Сервер временно не выполнил запрос."
        }
        is ConnectException -> "Нет соединения с сервером superchat."
        else -> "Не удалось выполнить операцию."
    }

    override fun close() {
        // Generations are invalidated first, so a coroutine still running stops acting on its next
        // check.
        invalidateSelectedRoomRequests()
        refreshJob?.cancel()
        // Cancelling the scope stops realtime before the HTTP client it uses is closed. It is not
        // joined: close runs on the UI thread, which the realtime loop needs in order to finish.
        scope.cancel()
        clearAttachmentPreviews()
        http.close()
    }

    private fun clearAttachmentPreviews() {
        // Wipe cached thumbnail bytes before dropping them.
        mutableAttachmentPreviews.value.values.forEach { it.fill(0) }
        mutableAttachmentPreviews.value = emptyMap()
        // Clearing the in-flight set keeps ids whose downloads were dropped from blocking later
        // loads.
        attachmentPreviewLoads.clear()
    }

    companion object {
        /**
         * The token refresh loop in connect runs at this interval, 30 seconds.
         */
        private const val RefreshPollMillis = 30_000L
        private const val MaxMessageCharacters = 4_000
        /**
         * 25 × 1024 × 1024 = 26,214,400 bytes. This is computed in Long.
         */
        internal const val MaxAttachmentBytes = 25L * 1024 * 1024
        private const val MaxCachedAttachmentPreviews = 6
        /**
         * fallbackContentType can return each of these seven types. Its default,
         * application/octet-stream, is not in the set.
         */
        internal val AllowedContentTypes = setOf(
            "image/jpeg", "image/png", "image/webp", "application/pdf", "text/plain", "audio/mp4", "video/mp4",
        )
        /**
         * Kind is chosen by prefix only. For example, "application/pdf" and "text/plain" both map
         * to Document.
         */
        internal fun attachmentKind(contentType: String): AttachmentKind = when {
            contentType.startsWith("image/") -> AttachmentKind.Image
            contentType.startsWith("audio/") -> AttachmentKind.Audio
            contentType.startsWith("video/") -> AttachmentKind.Video
            else -> AttachmentKind.Document
        }

        internal fun fallbackContentType(fileName: String): String =
            when (fileName.substringAfterLast('.', "").lowercase()) {
                "jpg", "jpeg" -> "image/jpeg"
                "png" -> "image/png"
                "webp" -> "image/webp"
                "pdf" -> "application/pdf"
                "txt" -> "text/plain"
                "m4a" -> "audio/mp4"
                "mp4" -> "video/mp4"
                else -> "application/octet-stream"
            }

        /**
         * Matches any single character outside Latin letters, the Cyrillic ranges А-Я and а-я,
         * digits, dot, underscore, parentheses, space and hyphen. Ё and ё lie outside those ranges
         * and so match.
         */
        internal val UnsafeFileName = Regex("[^A-Za-zА-Яа-я0-9._() -]")
    }
}
