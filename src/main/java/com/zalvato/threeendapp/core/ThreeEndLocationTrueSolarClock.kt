/*
 * Pairs a trusted time with a monotonic elapsed-realtime reading and derives the current trusted
 * time from it. now returns null until anchor or anchorAt runs, and again after clear. The
 * volatile field lets other threads see the latest anchor.
 */
package com.zalvato.threeendapp.core

import android.os.SystemClock
import java.time.Instant

object ThreeEndLocationTrueSolarClock {
    private data class Anchor(val trustedTime: Instant, val elapsedRealtime: Long)
    @Volatile private var anchor: Anchor? = null
    fun anchor(serverTime: Instant) = anchorAt(serverTime, SystemClock.elapsedRealtime())
    fun anchorAt(trustedTime: Instant, elapsedRealtime: Long) {
        require(elapsedRealtime >= 0) { "location_true_solar_elapsed_realtime_invalid" }
        anchor = Anchor(trustedTime, elapsedRealtime)
    }
    fun clear() { anchor = null }
    // Trusted time advanced by monotonic elapsed time; null if unanchored or the clock went backwards
    fun now(): Instant? = anchor?.let {
        val elapsed = SystemClock.elapsedRealtime()
        // For example, anchored at 1000 ms and read at 4500 ms, the result is trustedTime plus
        // 3500 ms.
        if (elapsed < it.elapsedRealtime) null
        else it.trustedTime.plusMillis(elapsed - it.elapsedRealtime)
    }
}
