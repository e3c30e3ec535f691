/*
 * Provides one process-wide reentrant lock for reminder state and logs slow use of it. locked()
 * keeps a per-thread depth, and only the outermost call measures wait and hold times. It reports
 * to the perf log when either time reaches 100 ms. monitor exposes the same object, so code that
 * synchronizes on it directly is excluded alongside locked().
 */
package com.zalvato.threeendapp.core

import kotlin.concurrent.getOrSet

internal object ThreeEndReminderStateCoordinator {
    private const val SLOW_LOG_MS = 100L
    private val lock = Any()
    private val depth = ThreadLocal<IntArray>()

    internal val monitor: Any get() = lock

    fun <T> locked(block: () -> T): T {
        val nested = depth.getOrSet { IntArray(1) }
        // Re-entry is immediate because synchronized is reentrant, so inner calls skip timing.
        if (nested[0] > 0) {
            nested[0]++
            return try {
                synchronized(lock, block)
            } finally {
                nested[0]--
            }
        }

        val requestedAtNanos = System.nanoTime()
        var acquiredAtNanos = requestedAtNanos
        nested[0] = 1
        try {
            return synchronized(lock) {
                acquiredAtNanos = System.nanoTime()
                block()
            }
        } finally {
            // This reset runs even when the block throws, so the thread's next call is treated as
            // outermost.
            nested[0] = 0
            val releasedAtNanos = System.nanoTime()
            // Integer division truncates: 99.9 ms becomes 99 and is not logged.
            val waitMs = (acquiredAtNanos - requestedAtNanos) / 1_000_000L
            val holdMs = (releasedAtNanos - acquiredAtNanos) / 1_000_000L
            if (waitMs >= SLOW_LOG_MS || holdMs >= SLOW_LOG_MS) {
                ThreeEndUnpackPerfLog.record(
                    "reminder_state_lock",
                    holdMs,
                    "waitMs=$waitMs",
                )
            }
        }
    }
}
