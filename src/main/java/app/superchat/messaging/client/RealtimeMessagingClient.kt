/*
 * Keeps one WebSocket connection to a realtime endpoint open in a loop, reconnecting after each
 * failure or close, decoding incoming text frames into events and sending queued commands. start
 * launches the loop. Each round takes a session from sessionProvider, requests a ticket, opens the
 * socket with the stable protocol and the ticket as subprotocols, and runs until the socket ends.
 * Chat messages go through a MessageOutbox that is replayed on each connect and handed
 * acknowledgement ids from incoming events. Other commands wait in a bounded channel that is
 * drained only while a socket is open. stop cancels the loop, after which start can launch a new
 * one.
 */
package app.superchat.messaging.client

import app.superchat.messaging.domain.MessagingProtocolGeneration
import app.superchat.messaging.domain.NegotiatedMessagingProtocol
import app.superchat.messaging.domain.RealtimeCommand
import app.superchat.messaging.domain.RealtimeEvent
import app.superchat.messaging.domain.SuperchatTicketProtocolPrefix
import app.superchat.messaging.domain.SuperchatWebSocketProtocol

import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSocketException
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import io.ktor.websocket.send

import java.util.concurrent.CancellationException
import java.util.logging.Logger

import kotlin.time.TimeSource

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json

/**
 * messageOutboxLimit and messageOutboxPersistence are only passed on to the MessageOutbox.
 */
class RealtimeMessagingClient(
  private val client: HttpClient,
  private val baseUrl: String,
  private val scope: CoroutineScope,
  private val sessionProvider: () -> MessagingAuthSession?,
  private val protocol: NegotiatedMessagingProtocol = NegotiatedMessagingProtocol(
    MessagingProtocolGeneration.SUPERCHAT_V1,
    SuperchatWebSocketProtocol,
    SuperchatTicketProtocolPrefix
  ),
  messageOutboxLimit: Int = 100,
  messageOutboxPersistence: MessageOutboxPersistence? = null
) {
  private val json = Json { ignoreUnknownKeys = true }
  /**
   * With no subscribers, emit drops events. With 64 buffered for a slow subscriber, emit suspends
   * the read loop.
   */
  private val incomingEvents = MutableSharedFlow<RealtimeEvent>(
    extraBufferCapacity = 64
  )
  /**
   * trySend fails once 64 commands are buffered, so send reports false instead of suspending.
   * Commands buffered while disconnected are sent by the next session.
   */
  private val transientCommands = Channel<RealtimeCommand>(
    capacity = 64
  )
  private val messageOutbox = MessageOutbox(
    limit = messageOutboxLimit,
    persistence = messageOutboxPersistence
  )
  private val connectedState = MutableStateFlow(false)
  /**
   * Guards connectionJob so concurrent start and stop calls agree on a single loop.
   */
  private val lifecycleLock = Any()
  private var connectionJob: Job? = null

  val events: SharedFlow<RealtimeEvent> = incomingEvents
  val connected: StateFlow<Boolean> = connectedState

  fun start() {
    synchronized(lifecycleLock) {
      if (connectionJob != null) return
      // The job is launched lazily so connectionJob is assigned under the lock before the body
      // runs. It is started after the lock is released.
      scope.launch(start = CoroutineStart.LAZY) {
        val reconnect = ReconnectBackoff()
        try {
          while (isActive) {
            // A missing, untrusted or blank-token session is not used. The loop marks itself
            // disconnected, waits one backoff step and asks again.
            val session = sessionProvider()?.takeIf {
              it.trusted && it.token.isNotBlank()
            }
            if (session == null) {
              connectedState.value = false
              delay(reconnect.nextDelayMillis())
              continue
            }

            val retryAfterMillis = try {
              runSession(session) { reconnect.reset() }
            } catch (throwable: CancellationException) {
              throw throwable
            } catch (exception: MessagingRemoteException) {
              log.w { "ws ticket request rejected; reconnect scheduled" }
              // The server's retry-after hint, or null, is passed to nextDelayMillis.
              exception.retryAfterMillis
            } catch (exception: WebSocketException) {
              log.w { "ws handshake rejected; reconnect scheduled" }
              exception.handshakeRetryAfterMillis()
            } catch (throwable: Throwable) {
              log.w { "ws disconnected; reconnect scheduled" }
              null
            }
            delay(reconnect.nextDelayMillis(retryAfterMillis))
          }
        } finally {
          // Runs on cancellation too, so connected never stays true after the loop ends.
          connectedState.value = false
        }
      }.also { connectionJob = it }
    }.start()
  }

  suspend fun stop() {
    // The job is detached under the lock, but cancelAndJoin suspends and so runs outside it.
    val job = synchronized(lifecycleLock) {
      connectionJob.also { connectionJob = null }
    }
    job?.cancelAndJoin()
    connectedState.value = false
  }

  suspend fun send(command: RealtimeCommand): Boolean {
    // Messages go to the outbox. Typing is offered only while connected, so it is never held for a
    // later session. Any other type is buffered even while disconnected.
    return when (command.type) {
      RealtimeCommand.TypeMessage -> messageOutbox.enqueue(command)
      RealtimeCommand.TypeTyping -> connectedState.value &&
        transientCommands.trySend(command).isSuccess
      else -> transientCommands.trySend(command).isSuccess
    }
  }

  internal suspend fun pendingMessageCount(): Int {
    return messageOutbox.pendingCount()
  }

  private suspend fun runSession(
    session: MessagingAuthSession,
    onStable: () -> Unit
  ): Long? {
    // A new ticket is requested before every handshake. If the request throws, the exception goes
    // to the catch blocks in start.
    val ticket = requestWebSocketTicket(client, baseUrl, session)
    var closeRetryAfterMillis: Long? = null
    client.webSocket(
      urlString = messagingWsUrl(baseUrl),
      request = {
        header(
          HttpHeaders.SecWebSocketProtocol,
          protocol.stableProtocol
        )
        header(
          HttpHeaders.SecWebSocketProtocol,
          ticketProtocol(protocol.ticketPrefix, ticket.ticket)
        )
      }
    ) {
      connectedState.value = true
      // Monotonic time, so clock changes cannot affect the stability check.
      val connectionStarted = TimeSource.Monotonic.markNow()
      var messageSender: Job? = null
      var transientSender: Job? = null
      try {
        // Pending messages are replayed before the signal-driven sender starts, so messages left
        // from earlier sessions go out first.
        for (command in messageOutbox.snapshot()) {
          sendEncoded(command)
        }
        messageSender = launch {
          while (isActive) {
            messageOutbox.nextSignaledSnapshot()
              .forEach { command -> sendEncoded(command) }
          }
        }
        transientSender = launch {
          for (command in transientCommands) sendEncoded(command)
        }
        // Ends when the connection closes. A read error skips the close-reason wait and passes
        // through finally to start.
        for (frame in incoming) {
          if (frame is Frame.Text) {
            val event = try {
              json.decodeFromString(RealtimeEvent.serializer(), frame.readText())
            } catch (throwable: CancellationException) {
              throw throwable
            } catch (_: Exception) {
              log.w { "bad ws payload discarded" }
              continue
            }
            // An event carrying a clientMessageId is passed to the outbox as an acknowledgement.
            event.message?.clientMessageId?.let {
              messageOutbox.acknowledge(it)
            }
            incomingEvents.emit(event)
          }
        }
        // Waits briefly for the server's close reason once the incoming channel ends.
        closeRetryAfterMillis = withTimeoutOrNull(250L) {
          closeReason.await()
        }.closeRetryAfterMillis()
      } finally {
        connectedState.value = false
        messageSender?.cancel()
        transientSender?.cancel()
        // The backoff is reset only after a session of at least 30 s. A socket that drops after 5
        // s leaves the backoff growing.
        if (
          isStableConnection(
            connectionStarted.elapsedNow().inWholeMilliseconds
          )
        ) {
          onStable()
        }
      }
    }
    return closeRetryAfterMillis
  }

  /**
   * Each command is sent as one JSON text frame.
   */
  private suspend fun DefaultClientWebSocketSession.sendEncoded(
    command: RealtimeCommand
  ) = send(json.encodeToString(RealtimeCommand.serializer(), command))
}

private val log: Logger = Logger.getLogger(RealtimeMessagingClient::class.java.name)

/**
 * The lambda becomes a Supplier, so the message is built only when WARNING is enabled.
 */
private inline fun Logger.w(crossinline message: () -> String) = warning { message() }

private fun messagingWsUrl(baseUrl: String): String =
  baseUrl.trimEnd('/').replaceFirst(Regex("^http"), "ws") + "/realtime"

private fun ticketProtocol(prefix: String, ticket: String): String = prefix + ticket

/**
 * Ktor's handshake failure keeps only its message ("... expected status code 101 but was 429"), no
 * headers, so no Retry-After reaches here and the backoff alone decides.
 */
private fun WebSocketException.handshakeRetryAfterMillis(): Long? = null

/**
 * A server closing with 1013 (try again later) may put whole seconds in the reason text; clamped
 * to 1..60 like Retry-After and turned into milliseconds.
 */
private fun CloseReason?.closeRetryAfterMillis(): Long? =
  this?.takeIf { it.knownReason == CloseReason.Codes.TRY_AGAIN_LATER }
    ?.message
    ?.trim()
    ?.toLongOrNull()
    ?.coerceIn(1L, 60L)
    ?.times(1_000L)

/**
 * A session that lasted as long as the longest backoff step (30 s) counts as stable.
 */
private fun isStableConnection(durationMillis: Long): Boolean = durationMillis >= 30_000L
