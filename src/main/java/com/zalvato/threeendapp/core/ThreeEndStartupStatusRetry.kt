package com.zalvato.threeendapp.core

import java.io.IOException

/**
 * Pure decisions for retrying a transient application-status failure inside the startup budget.
 *
 * Pure of Android and of any clock: the caller measures [elapsedMs] itself, which keeps the retry
 * policy plain enough to assert exhaustively.
 */
object ThreeEndStartupStatusRetry {
    // Waits before each *additional* status read: the first read happens immediately, so this covers at
    // most three attempts.
    val RETRY_DELAYS_MS: LongArray = longArrayOf(1_500L, 3_000L)

    // No further retry is scheduled once the elapsed time plus the next delay reaches this.
    const val BUDGET_MS: Long = 30_000L

    // How long to wait for a usable network before retrying.
    const val NETWORK_WAIT_MS: Long = 5_000L

    /** A failure worth retrying, as opposed to one the user has to act on. */
    fun isTransient(error: Throwable?): Boolean {
        if (error == null) return false
        // Walk up to eight levels of the cause chain: a wrapped transient failure is as transient as an
        // unwrapped one.
        var cursor: Throwable? = error
        repeat(8) {
            val current = cursor ?: return@repeat
            when (current) {
                is ThreeEndApiException -> return current.statusCode in 500..599
                is IOException -> return true
            }
            // A chain deeper than eight levels, or one that loops, ends with false.
            cursor = current.cause
        }
        return false
    }

    /**
     * Yields the delay to wait before another attempt, or `null` to stop retrying.
     *
     * Stops as soon as the [error] is not transient, when the delays are used up, or when the next
     * delay would reach [BUDGET_MS].
     */
    fun nextDelayMs(failedAttempts: Int, elapsedMs: Long, error: Throwable?): Long? {
        if (!isTransient(error)) return null
        // failedAttempts 1 maps to 1500 ms and 2 to 3000 ms; 3 or more, or 0 and below, yields
        // null.
        val delay = RETRY_DELAYS_MS.getOrNull(failedAttempts - 1) ?: return null
        // For example, 28000 ms elapsed plus a 3000 ms delay gives 31000, which reaches the
        // budget, so no retry is made.
        if (elapsedMs + delay >= BUDGET_MS) return null
        return delay
    }
}
