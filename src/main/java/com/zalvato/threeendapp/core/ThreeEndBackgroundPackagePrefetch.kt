package com.zalvato.threeendapp.core

import android.os.SystemClock

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Rate-limited, opportunistic account refresh triggered after contact.
 */
object ThreeEndBackgroundPackagePrefetch {
    /** Minimum interval between attempts: fifteen minutes. */
    const val MIN_INTERVAL_MS: Long = 15L * 60L * 1000L

    /**
     * Sentinel checked explicitly in due, because now minus Long.MIN_VALUE overflows to a negative
     * value and would never reach the interval.
     */
    private const val NEVER = Long.MIN_VALUE
    @Volatile private var lastAttemptElapsed = NEVER
    private val running = AtomicBoolean(false)

    /**
     * A now earlier than the last attempt counts as due, so the limit cannot block forever.
     */
    internal fun due(nowElapsed: Long, lastElapsed: Long): Boolean = lastElapsed == NEVER ||
        nowElapsed < lastElapsed ||
        nowElapsed - lastElapsed >= MIN_INTERVAL_MS

    /**
     * Attempts one refresh when the interval has elapsed.
     * Returns `true` only when this invocation made the attempt.
     */
    fun afterContact(
        gateway: ThreeEndDataGateway,
        nowElapsed: Long = SystemClock.elapsedRealtime(),
    ): Boolean {
        if (!due(nowElapsed, lastAttemptElapsed)) return false
        // Only one caller runs at a time; an overlapping call returns false without refreshing.
        if (!running.compareAndSet(false, true)) return false
        try {
            // Record the attempt before refreshing so rapid calls are coalesced;
            // failures of the refresh are ignored.
            lastAttemptElapsed = nowElapsed
            runCatching { gateway.account.refresh() }
        } finally {
            running.set(false)
        }
        // Returns true even when the refresh threw.
        return true
    }

    internal fun resetForTest() {
        lastAttemptElapsed = NEVER
        running.set(false)
    }
}
