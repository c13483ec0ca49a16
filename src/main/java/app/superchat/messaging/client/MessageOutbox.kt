/*
 * Holds a size-capped, insertion-ordered set of outgoing message commands keyed by client message
 * id, optionally mirrored to persistence. Every public method takes the mutex and loads persisted
 * commands once before touching the map. Each change saves the full list and is undone if the save
 * throws. Accepted enqueues post a conflated wakeup that nextSignaledSnapshot waits on, so several
 * enqueues may yield a single snapshot.
 */
package app.superchat.messaging.client

import app.superchat.messaging.domain.RealtimeCommand
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MessageOutbox(
    private val limit: Int,
    private val persistence: MessageOutboxPersistence? = null,
) {

    private val pending = linkedMapOf<String, RealtimeCommand>()
    private val mutex = Mutex()
    private val wakeups = Channel<Unit>(Channel.CONFLATED)
    /**
     * Set only after a load completes, so a load that throws is retried by the next call.
     */
    private var loaded = false

    init {
        require(limit > 0) { "messaging_outbox_limit_must_be_positive" }
    }

    suspend fun enqueue(command: RealtimeCommand): Boolean {
        val clientMessageId = command.clientMessageId
            ?.takeIf { it.isNotBlank() }
            ?: return false
        val accepted = mutex.withLock {
            ensureLoadedLocked()
            when {
                // A duplicate id counts as accepted without replacing or saving anything, and it
                // still posts a wakeup.
                pending.containsKey(clientMessageId) -> true
                // With limit 2 and two pending ids, a third new id is refused.
                pending.size >= limit -> false
                else -> {
                    pending[clientMessageId] = command
                    runCatching { persistLocked() }
                        .onFailure { pending.remove(clientMessageId) }
                        .getOrThrow()
                    true
                }
            }
        }
        if (accepted && wakeups.trySend(Unit).isFailure) {
            throw IllegalStateException("messaging_outbox_wakeup_closed")
        }
        return accepted
    }

    suspend fun acknowledge(clientMessageId: String) {
        mutex.withLock {
            ensureLoadedLocked()
            val removed = pending.remove(clientMessageId) ?: return
            runCatching { persistLocked() }
                .onFailure { pending[clientMessageId] = removed }
                .getOrThrow()
        }
    }

    suspend fun snapshot(): List<RealtimeCommand> = mutex.withLock {
        ensureLoadedLocked()
        pending.values.toList()
    }

    suspend fun nextSignaledSnapshot(): List<RealtimeCommand> {
        wakeups.receive()
        return snapshot()
    }

    suspend fun pendingCount(): Int = mutex.withLock {
        ensureLoadedLocked()
        pending.size
    }

    private suspend fun ensureLoadedLocked() {
        if (loaded) return
        persistence?.load()
            ?.asSequence()
            ?.filter { command ->
                command.type == RealtimeCommand.TypeMessage &&
                    !command.clientMessageId.isNullOrBlank()
            }
            ?.take(limit)
            ?.forEach { command ->
                pending.putIfAbsent(command.clientMessageId!!, command)
            }
        loaded = true
    }

    private suspend fun persistLocked() {
        persistence?.save(pending.values.toList())
    }
}
