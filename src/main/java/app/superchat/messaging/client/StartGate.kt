/*
 * Lets only the first tryStart call succeed, via an atomic compare-and-set.
 */
package app.superchat.messaging.client

import kotlinx.coroutines.flow.MutableStateFlow

internal class StartGate {
    private val started = MutableStateFlow(false)

    fun tryStart(): Boolean = started.compareAndSet(expect = false, update = true)
}
