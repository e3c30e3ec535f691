/*
 * Estimates the current server time from an anchor server timestamp and the device's
 * elapsed-realtime reading taken at that anchor. Because the estimate advances with the monotonic
 * counter, changes the user makes to the wall clock do not move it. Snapshots supply the anchor
 * through the factory methods, and estimatedNow reads SystemClock.
 */
package com.zalvato.threeendapp.core

import android.os.SystemClock
import java.time.Duration
import java.time.OffsetDateTime

internal class ThreeEndTrustedServerClock private constructor(
    private val anchor: OffsetDateTime,
    private val anchorElapsedRealtimeMs: Long,
) {
    fun estimatedNow(): OffsetDateTime {
        return estimatedAt(SystemClock.elapsedRealtime())
    }

    internal fun estimatedAt(currentElapsedRealtimeMs: Long): OffsetDateTime {
        // Throws IllegalArgumentException when the counter is behind the anchor, as happens if the
        // anchor was taken before a reboot reset elapsedRealtime.
        require(currentElapsedRealtimeMs >= anchorElapsedRealtimeMs) {
            "trusted_server_clock_invalid"
        }
        // For example, an anchor at 12:00:00 taken at 5000 ms, read at 65000 ms, gives 12:01:00
        // with the anchor's offset kept.
        return anchor.plus(Duration.ofMillis(currentElapsedRealtimeMs - anchorElapsedRealtimeMs))
    }

    companion object {
        fun from(snapshot: ThreeEndDataPackageSnapshot): ThreeEndTrustedServerClock =
            anchored(snapshot.estimatedServerNow, snapshot.estimatedAtElapsedRealtimeMs)

        fun from(snapshot: ThreeEndFlame2SeriesSnapshot): ThreeEndTrustedServerClock =
            anchored(snapshot.estimatedServerNow, snapshot.estimatedAtElapsedRealtimeMs)

        internal fun anchored(
            anchor: OffsetDateTime,
            anchorElapsedRealtimeMs: Long,
        ): ThreeEndTrustedServerClock = ThreeEndTrustedServerClock(
            anchor = anchor,
            anchorElapsedRealtimeMs = anchorElapsedRealtimeMs,
        )
    }
}
