/*
 * Lets one fetch loop absorb bursts of refresh requests. The caller starts the loop when request()
 * returns true, fetches while takePending() returns true, then calls reset(). Three requests
 * during one fetch cause one more fetch.
 */
package app.superchat.desktop

/**
 * Collapses refresh requests: while one fetch loop runs, further requests only mark a refresh as
 * pending, and the loop takes it on its next turn. Used from one thread (the Main dispatcher).
 */
internal class ConflatedRefreshGate {
    private var running = false
    private var pending = false

    /**
     * Marks a refresh as pending. True only when no loop runs, so the caller must start one.
     */
    fun request(): Boolean {
        pending = true
        // Setting pending before this check keeps a request made mid-fetch from being lost.
        if (running) return false
        running = true
        return true
    }

    /**
     * True, once, for each run of requests made since the last take.
     */
    fun takePending(): Boolean = pending.also { pending = false }

    /**
     * Ends the loop, so the next request starts a new one.
     */
    fun reset() {
        running = false
        pending = false
    }
}
