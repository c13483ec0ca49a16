/*
 * Suspending storage contract that loads and saves the full list of realtime commands.
 */
package app.superchat.messaging.client

import app.superchat.messaging.domain.RealtimeCommand

interface MessageOutboxPersistence {
    suspend fun load(): List<RealtimeCommand>
    suspend fun save(commands: List<RealtimeCommand>)
}
