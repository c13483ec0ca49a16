/*
 * Checks three client-side rules of the realtime link: the reconnect backoff's doubling, cap,
 * jitter and retry-after floor; the message outbox's de-duplication, size limit and rollback when
 * persistence fails; and which commands the messaging client accepts before and after it connects.
 * The backoff test fixes each jitter outcome through a mutable variable. The outbox test swaps in
 * an in-memory persistence whose save can be made to fail. The client test runs against the
 * stubbed messaging server.
 */
package app.superchat.messaging.client

import app.superchat.desktop.stubbed
import app.superchat.messaging.domain.RealtimeCommand
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class RealtimeRulesTest {
    @Test
    fun reconnectDelayDoublesToItsCapWithJitterAndTakesRetryAfterAsAFloor() {
        // randomUnit is read on each call, so changing unit between calls fixes the jitter of the
        // next delay; 0.5 yields the plain base delay.
        var unit = 0.5
        val backoff = ReconnectBackoff(randomUnit = { unit })
        // The base doubles from 1,000 on each attempt and stops at 30,000, so the sixth and
        // seventh calls both give 30,000.
        assertEquals(listOf(1_000L, 2_000, 4_000, 8_000, 16_000, 30_000, 30_000), List(7) { backoff.nextDelayMillis() })
        unit = 1.0
        // Even the top of the jitter range stays at the 30,000 cap.
        assertEquals(30_000, backoff.nextDelayMillis())
        backoff.reset()
        unit = 0.0
        // After reset the attempt count starts over, and the numbers fit a ±20% spread: unit 0
        // gives 1,000 × 0.8 = 800, and the next call with unit 1 gives 2,000 × 1.2 = 2,400.
        assertEquals(800, backoff.nextDelayMillis())
        unit = 1.0
        assertEquals(2_400, backoff.nextDelayMillis())
        unit = Double.NaN
        // A NaN unit adds no jitter, so the third attempt gives its plain 4,000.
        assertEquals(4_000, backoff.nextDelayMillis())
        // A retry-after longer than the computed delay wins, even above the 30,000 cap, but the
        // next call shows it is itself cut to 60,000.
        assertEquals(45_000, backoff.nextDelayMillis(retryAfterMillis = 45_000))
        assertEquals(60_000, backoff.nextDelayMillis(retryAfterMillis = 120_000))
        // A cap above 30,000 and a jitter ratio of 0.6 are both rejected at construction.
        assertFailsWith<IllegalArgumentException> { ReconnectBackoff(maxBackoffMillis = 30_001) }
        assertFailsWith<IllegalArgumentException> { ReconnectBackoff(jitterRatio = 0.6) }
    }

    @Test
    fun outboxKeepsOneCommandPerClientIdUpToItsLimitAsStorageHasThem() = runBlocking {
        fun message(id: String?, text: String = "текст") = RealtimeCommand("message", "r1", clientMessageId = id, text = text)
        val saved = mutableListOf<List<String?>>()
        var saveFails = false
        val outbox = MessageOutbox(limit = 3, persistence = object : MessageOutboxPersistence {
            override suspend fun load() = listOf(RealtimeCommand("typing", "r1", "t"), message(" "), message("a"), message("a", "копия"), message("b"))
            override suspend fun save(commands: List<RealtimeCommand>) {
                check(!saveFails) { "disk_full" }
                saved += commands.map { it.clientMessageId }
            }
        })
        // Stored: only messages with an id, the first copy of each.
        assertEquals(listOf("a" to "текст", "b" to "текст"), outbox.snapshot().map { it.clientMessageId to it.text })
        // A message without a clientMessageId is refused.
        assertFalse(outbox.enqueue(message(null)))
        // A repeated id returns true yet leaves the stored text unchanged, as the next snapshot
        // shows.
        assertTrue(outbox.enqueue(message("a", "другой")))
        assertTrue(outbox.enqueue(message("c")))
        // With a, b and c held, the limit of 3 refuses d.
        assertFalse(outbox.enqueue(message("d")))
        // nextSignaledSnapshot waits for a change signal, and the timeout keeps a missing signal
        // from hanging the test.
        assertEquals(listOf("a" to "текст", "b" to "текст", "c" to "текст"), withTimeout(5_000) { outbox.nextSignaledSnapshot() }.map { it.clientMessageId to it.text })
        outbox.acknowledge("a")
        // Acknowledging saves the whole remaining list, not just the removed entry.
        assertEquals(listOf("b", "c"), saved.last())
        // A failed save undoes the change in memory: the new one is dropped, the acknowledged one kept.
        saveFails = true
        assertFailsWith<IllegalStateException> { outbox.enqueue(message("e")) }
        assertFailsWith<IllegalStateException> { outbox.acknowledge("b") }
        // The rolled-back acknowledgement puts b back after c, not in its former place, and e
        // never appears.
        assertEquals(listOf("c", "b"), outbox.snapshot().map { it.clientMessageId })
    }

    @Test
    fun typingWaitsForTheConnectionAndQueuedMessagesAreSentOnConnect() = stubbed {
        val room = directWithAnna()
        val token = stubs.accessToken("anna")
        val realtime = RealtimeMessagingClient(http, stubs.messagingUrl, scope, { MessagingAuthSession(token, "anna", "Анна", true) })
        // Before start, typing is refused rather than queued, and so is a message without a
        // clientMessageId; only an identified message goes to the outbox.
        assertFalse(realtime.send(RealtimeCommand("typing", room.id, typing = true)))
        assertFalse(realtime.send(RealtimeCommand("message", room.id, text = "без id")))
        assertTrue(realtime.send(RealtimeCommand("message", room.id, clientMessageId = "c-1", text = "из очереди")))
        assertEquals(1, realtime.pendingMessageCount())
        // UNDISPATCHED runs the collector up to its first suspension right away, so it is already
        // listening before start() connects.
        val echo = scope.async(start = CoroutineStart.UNDISPATCHED) { realtime.events.first { it.type == "message" } }
        realtime.start()
        assertEquals("из очереди", withTimeout(20_000) { echo.await() }.message?.text)
        // By the time the echo arrives, the sent message has left the outbox.
        assertEquals(0, realtime.pendingMessageCount())
        // Once connected, typing is accepted.
        assertTrue(realtime.send(RealtimeCommand("typing", room.id, typing = true)))
        realtime.stop()
        // Other commands wait for the next connection, 64 at most.
        val idle = RealtimeMessagingClient(http, stubs.messagingUrl, scope, { null })
        assertEquals(List(64) { true } + false, List(65) { idle.send(RealtimeCommand("delivered", room.id)) })
    }
}
