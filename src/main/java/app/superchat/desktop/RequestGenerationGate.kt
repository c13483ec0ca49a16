/*
 * The counter starts at 0, and next() returns 1, 2 and so on. If next() gave 3, invalidate() moves
 * the counter to 4, so isCurrent(3) becomes false.
 */
package app.superchat.desktop

/**
 * Numbers requests so only the latest one counts: next() supersedes every earlier request and
 * invalidate() retires them all.
 */
internal class RequestGenerationGate {
    private var generation = 0L

    fun next(): Long = ++generation

    fun isCurrent(requestGeneration: Long): Boolean = requestGeneration == generation

    fun invalidate() {
        generation++
    }
}
