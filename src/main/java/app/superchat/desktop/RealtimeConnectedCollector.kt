/*
 * Turns each emitted connection flag into a SetRealtimeConnected action dispatched through the
 * controller.
 */
package app.superchat.desktop

import app.superchat.SuperchatAction
import kotlinx.coroutines.flow.FlowCollector

private class RealtimeConnectedCollector(
    private val controller: DesktopController,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        controller.dispatch(SuperchatAction.SetRealtimeConnected(value))
    }
}
