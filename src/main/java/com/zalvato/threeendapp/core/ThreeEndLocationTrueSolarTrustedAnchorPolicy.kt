/*
 * Derives time since a server-time anchor from elapsed-realtime and boot-count readings, restores
 * server time from that, and checks a half-open validity window. restoredServerTime tries the
 * same-boot elapsed path first and falls back to the wall clock only after a reboot.
 */
package com.zalvato.threeendapp.core

import java.time.Instant

object ThreeEndLocationTrueSolarTrustedAnchorPolicy {
    fun elapsedSinceAnchor(
        anchorElapsedRealtime: Long,
        currentElapsedRealtime: Long,
        anchorBootCount: Long,
        currentBootCount: Long,
    ): Long? {
        // Null on negative readings, a backward clock, or differing boot counts, since elapsed
        // realtime restarts at boot. For example, anchor 1000 and current 4500 in the same boot
        // give 3500.
        return if (anchorElapsedRealtime < 0 ||
            currentElapsedRealtime < anchorElapsedRealtime ||
            anchorBootCount < 0 ||
            currentBootCount < 0 ||
            anchorBootCount != currentBootCount
        ) null else currentElapsedRealtime - anchorElapsedRealtime
    }

    /**
     * Accept cross-reboot resume only from a wall clock that is not earlier
     * than the anchored server time.
     */
    fun restoredServerTime(
        anchorServerTime: Instant,
        anchorElapsedRealtime: Long,
        currentElapsedRealtime: Long,
        anchorBootCount: Long,
        currentBootCount: Long,
        currentWallTime: Instant,
    ): Instant? {
        // Same boot: anchor server time plus the elapsed millis, such as plus 3500 ms.
        elapsedSinceAnchor(
            anchorElapsedRealtime,
            currentElapsedRealtime,
            anchorBootCount,
            currentBootCount,
        )?.let { return anchorServerTime.plusMillis(it) }
        // Equal boot counts never reach the wall-clock fallback, so a backward realtime in the
        // same boot returns null.
        return if (anchorBootCount >= 0 &&
            currentBootCount >= 0 &&
            anchorBootCount != currentBootCount &&
            !currentWallTime.isBefore(anchorServerTime)
        ) currentWallTime else null
    }

    /** Half-open window: effectiveAt inclusive, expiresAt exclusive. */
    fun withinSignedWindow(now: Instant, effectiveAt: Instant, expiresAt: Instant): Boolean =
        !now.isBefore(effectiveAt) && now.isBefore(expiresAt)
}
