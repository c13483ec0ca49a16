/*
 * Computes reconnect delays that double on each call up to a cap, scaled by random jitter and
 * raised to any server retry hint. Each nextDelayMillis call advances the failure count, and reset
 * restarts from the initial delay.
 */
package app.superchat.messaging.client

import kotlin.math.roundToLong
import kotlin.random.Random

/**
 * Produces bounded, jittered reconnect delays.
 */
class ReconnectBackoff(
    private val initialDelayMillis: Long = 1_000L,
    private val maxBackoffMillis: Long = 30_000L,
    private val maxDelayMillis: Long = 60_000L,
    private val jitterRatio: Double = 0.20,
    private val randomUnit: () -> Double = { Random.nextDouble() },
) {
    // Capped at 31, so the doubling loop runs at most 30 times.
    private var failures = 0

    init {
        require(initialDelayMillis in 1..maxBackoffMillis) { "invalid_messaging_reconnect_initial_delay" }
        require(maxBackoffMillis in 1..30_000) { "invalid_messaging_reconnect_backoff_limit" }
        require(maxDelayMillis in maxBackoffMillis..60_000) { "invalid_messaging_reconnect_max_delay" }
        require(jitterRatio in 0.0..0.50) { "invalid_messaging_reconnect_jitter" }
    }

    fun nextDelayMillis(retryAfterMillis: Long? = null): Long {
        var baseDelayMillis = initialDelayMillis
        repeat(failures.coerceAtMost(30)) {
            // With defaults, the third call doubles 1000 twice to 4000; capping each step keeps it
            // from overflowing.
            baseDelayMillis = (baseDelayMillis * 2).coerceAtMost(maxBackoffMillis)
        }
        failures = (failures + 1).coerceAtMost(31)

        // A non-finite random value falls back to 0.5, which gives a multiplier of exactly 1.
        val uniform = randomUnit().takeIf { it.isFinite() }?.coerceIn(0.0, 1.0) ?: 0.5
        // With a ratio of 0.2, the multiplier spans 0.8 to 1.2.
        val multiplier = 1.0 - jitterRatio + ((2.0 * jitterRatio) * uniform)
        val jittered = (baseDelayMillis * multiplier)
            .roundToLong()
            .coerceIn(1L, maxBackoffMillis)
        // A retry hint can lift the delay above maxBackoffMillis but never past maxDelayMillis.
        val serverFloor = retryAfterMillis?.coerceIn(1L, maxDelayMillis) ?: 0L
        return maxOf(jittered, serverFloor).coerceAtMost(maxDelayMillis)
    }

    fun reset() { failures = 0 }
}
