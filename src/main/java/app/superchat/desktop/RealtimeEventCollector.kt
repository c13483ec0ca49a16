/*
 * Collects a flow of realtime events, passing each one in order to the controller's event handler.
 */
package app.superchat.desktop

import app.superchat.messaging.domain.RealtimeEvent
import kotlinx.coroutines.flow.FlowCollector

private class RealtimeEventCollector(
    private val controller: DesktopController,
) : FlowCollector<RealtimeEvent> {
    override suspend fun emit(value: RealtimeEvent) {
        controller.handleRealtimeEvent(value)
    }
}
