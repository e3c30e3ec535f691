package com.zalvato.threeendapp.core

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs [finish] exactly once, either on completion or when the deadline expires. On expiry,
 * [onDeadline] runs first and any exception it throws is swallowed before [finish] is called.
 * Once completed, a later expiry does nothing.
 */
internal class ThreeEndBroadcastDeadline(
    private val finish: () -> Unit,
    private val onDeadline: () -> Unit = {},
) {
    private val finished = AtomicBoolean(false)

    fun expire(): Boolean {
        // Whichever of expire or complete flips the flag first runs finish; the other returns
        // false, so finish never runs twice.
        if (!finished.compareAndSet(false, true)) return false
        // A failing onDeadline must not stop finish from running.
        runCatching { onDeadline() }
        finish()
        return true
    }

    fun complete(): Boolean {
        if (!finished.compareAndSet(false, true)) return false
        finish()
        return true
    }

    companion object {
        const val DEFAULT_DEADLINE_MILLIS: Long = 8_000L
        const val WORKER_WAKE_LOCK_MILLIS: Long = 60_000L

        fun start(
            finish: () -> Unit,
            schedule: (Long, () -> Unit) -> Unit,
            onDeadline: () -> Unit = {},
            deadlineMillis: Long = DEFAULT_DEADLINE_MILLIS,
        ): ThreeEndBroadcastDeadline {
            val guard = ThreeEndBroadcastDeadline(finish, onDeadline)
            // The scheduled expire does nothing if complete already ran.
            schedule(deadlineMillis, guard::expire)
            return guard
        }
    }
}
