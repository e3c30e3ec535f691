/*
 * Estimates the current server time from a received server timestamp plus the monotonic time
 * elapsed since it arrived, then turns a due moment into a local wall-clock trigger.
 */
package com.zalvato.threeendapp.core

import java.time.Duration
import java.time.OffsetDateTime

object ThreeEndReminderActivationClock {
    fun serverNowAtActivation(
        receivedServerTime: OffsetDateTime,
        receivedElapsedRealtimeMs: Long?,
        nowElapsedRealtimeMs: Long
    ): OffsetDateTime {
        // A null or non-increasing elapsed reading keeps the received time.
        return receivedElapsedRealtimeMs?.let { receivedElapsed ->
            val elapsedDelta = nowElapsedRealtimeMs - receivedElapsed
            if (elapsedDelta <= 0L) {
                receivedServerTime
            } else {
                receivedServerTime.plus(Duration.ofMillis(elapsedDelta))
            }
        } ?: receivedServerTime
    }

    fun triggerAtMillis(
        wallNowMillis: Long,
        dueEpochMillis: Long,
        estimatedServerNow: OffsetDateTime
    ): Long {
        val estimatedServerNowMillis = estimatedServerNow.toInstant().toEpochMilli()
        // For example, wall 1000, due 5000 and estimate 3000 give 3000; a past due time yields
        // wallNowMillis.
        return wallNowMillis + (dueEpochMillis - estimatedServerNowMillis).coerceAtLeast(0L)
    }
}
