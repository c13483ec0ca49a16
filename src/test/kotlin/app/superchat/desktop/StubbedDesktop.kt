/*
 * Sets up the world for one test: the stubs from startStubs, a temporary folder holding the
 * session vault, a shared Ktor client with JSON and WebSockets, and a scope for extra sockets.
 * Helpers build desktop controllers over a vault seeded beforehand, plus REST and realtime clients
 * that act as other users, and a direct room. Every controller handed out is remembered so that
 * close can shut it down. The await and connected extensions let a test suspend until the
 * controller's state matches, within 20 s.
 */
package app.superchat.desktop

import app.superchat.SuperchatState
import app.superchat.messaging.client.MessagingAuthSession
import app.superchat.messaging.client.MessagingRestClient
import app.superchat.messaging.client.RealtimeMessagingClient
import app.superchat.messaging.domain.CreateRoomRequest
import app.superchat.messaging.domain.MemberSeed
import app.superchat.messaging.domain.RealtimeCommand
import app.superchat.messaging.domain.RoomDto
import app.superchat.messaging.domain.RoomKind
import app.superchat.stubs.startStubs
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.serialization.kotlinx.json.json
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json

/** The stand-ins on loopback, a temporary folder and the controllers and clients one test builds. */
internal class StubbedDesktop : AutoCloseable {
    val stubs = startStubs()
    /**
     * Deleted with everything in it by close.
     */
    val folder: Path = Files.createTempDirectory("superchat-test")
    val vaultFile: Path = folder.resolve("session.json")
    /**
     * Redirects are not followed, so client code sees a redirect reply as it is.
     */
    val http = HttpClient(CIO) {
        install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true; encodeDefaults = true }) }
        install(WebSockets)
        followRedirects = false
    }
    /** Where a second user's socket runs. */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Every controller handed out, closed in close.
     */
    private val controllers = mutableListOf<DesktopController>()

    /** The controller as main builds it, over a vault holding an unexpired session of [user] (or none). */
    fun controller(user: String? = "anna", vault: Path = vaultFile): DesktopController {
        // Uses an access token for the user from the stubs, no refresh or id token, an expiry one
        // hour ahead, and the user id as display name.
        val session = user?.let { DesktopOidcSession(stubs.accessToken(it), null, null, Instant.now().epochSecond + 3_600, it) }
        // Saved before the controller is built, so the controller finds the session when it reads
        // the vault.
        session?.let(WindowsSessionVault(vault)::save)
        val config = DesktopConfig(stubs.messagingUrl, stubs.issuer, "superchat-desktop", stubs.callBaseUrl)
        // The controller gets its own vault object over the same file.
        return DesktopController(config, WindowsSessionVault(vault)).also { controllers += it }
    }

    /** Anna's controller, connected, with [room] open. */
    suspend fun annaWithRoomOpen(room: RoomDto) = controller().also {
        // The room is opened only after connecting; the call then returns once that room's
        // messages are in state.
        it.connected()
        it.openRoom(room.id)
        it.await { state -> room.id in state.messages }
    }

    /** [user] acting through the REST client on its own token. */
    fun rest(user: String, token: String = stubs.accessToken(user)) =
        MessagingRestClient(http, stubs.messagingUrl) { MessagingAuthSession(token, user, user, true) }

    /** [user]'s realtime client, once the stand-in has its socket: it answers an unknown command with an error. */
    suspend fun socket(user: String, token: String = stubs.accessToken(user)): RealtimeMessagingClient {
        val realtime = RealtimeMessagingClient(http, stubs.messagingUrl, scope, { MessagingAuthSession(token, user, user, true) })
        // Started undispatched, so the collector is already subscribed to events when the ping
        // goes out and the socket starts.
        val answer = scope.async(start = CoroutineStart.UNDISPATCHED) { realtime.events.first { it.type == "error" } }
        // An unknown command, so its error reply shows the socket is up.
        realtime.send(RealtimeCommand("ping", ""))
        realtime.start()
        // Fails if no error reply arrives within 20 s.
        withTimeout(20_000) { answer.await() }
        return realtime
    }

    /** A direct room [user] opens with anna. */
    suspend fun directWithAnna(user: String = "boris") =
        rest(user).createRoom(CreateRoomRequest(RoomKind.Direct, null, listOf(MemberSeed("anna", "Анна Смирнова"))))

    override fun close() {
        // Controllers and extra sockets stop before the HTTP client and the stubs they use are
        // closed; the folder goes last.
        controllers.forEach { it.close() }
        scope.cancel()
        http.close()
        stubs.close()
        folder.toFile().deleteRecursively()
    }
}

/** Runs [body] on the UI thread, where the controller runs its work, within a minute, and closes everything after. */
internal fun stubbed(body: suspend StubbedDesktop.() -> Unit) =
    StubbedDesktop().use { runBlocking(Dispatchers.Main) { withTimeout(60_000) { it.body() } } }

/**
 * Suspends until a state value matches [predicate] and returns that state, throwing a timeout
 * after 20 s.
 */
internal suspend fun DesktopController.await(predicate: (SuperchatState) -> Boolean): SuperchatState =
    withTimeout(20_000) { state.first(predicate) }

/** Connected: the session established, rooms and directory loaded, then realtime up. */
internal suspend fun DesktopController.connected(): SuperchatState = await { it.realtimeConnected }
