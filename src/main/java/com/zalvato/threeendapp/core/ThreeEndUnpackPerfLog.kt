/*
 * Writes timing measurements to logcat at info level under a fixed tag. The timed function
 * measures a block with nanoTime and logs it only when it reaches the threshold.
 */
package com.zalvato.threeendapp.core

import android.util.Log

object ThreeEndUnpackPerfLog {
    const val TAG: String = "C483Unpack"

    fun record(event: String, elapsedMs: Long, detail: String = "") {
        // Any failure from Log is swallowed, so logging cannot break the caller.
        runCatching {
            Log.i(
                TAG,
                "$event ms=$elapsedMs thread=${Thread.currentThread().name}" +
                    detail.takeIf(String::isNotEmpty)?.let { " $it" }.orEmpty(),
            )
        }
    }

    inline fun <T> timed(event: String, minimumMs: Long = 0L, block: () -> T): T {
        val started = System.nanoTime()
        try {
            return block()
        } finally {
            // Integer division truncates, so 1.9 ms is logged as 1.
            val elapsedMs = (System.nanoTime() - started) / 1_000_000L
            if (elapsedMs >= minimumMs) {
                record(event, elapsedMs)
            }
        }
    }
}
