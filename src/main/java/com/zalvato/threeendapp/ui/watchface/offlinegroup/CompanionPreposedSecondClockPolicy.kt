/*
 * Rewrites a snapshot time line so each HH:mm:ss value in it moves forward by the whole seconds
 * elapsed since capture, and computes the delay to the next whole-second boundary.
 */
package com.zalvato.threeendapp.ui.watchface.offlinegroup

import java.time.LocalTime
import java.time.format.DateTimeFormatter

/**
 * Advances the HH:mm:ss values embedded in a snapshot time line by the time elapsed since capture.
 */
object CompanionPreposedSecondClockPolicy {
    private val hhmmss = Regex("""\d{2}:\d{2}:\d{2}""")

    fun renderLine(
        snapshotTimeLine: String,
        capturedAtEpochMillis: Long,
        nowEpochMillis: Long,
        localClock: String,
    ): String {
        // A missing capture time or a line without any HH:mm:ss falls back to a fixed line built
        // from localClock, with dashes for the second clock.
        if (capturedAtEpochMillis <= 0L || !hhmmss.containsMatchIn(snapshotTimeLine)) {
            return "本机时 $localClock｜太阳时 --:--:--"
        }
        // floorDiv rounds toward negative infinity, so a now 1,500 ms before capture gives -2 and
        // moves values backward.
        val elapsedSeconds = Math.floorDiv(nowEpochMillis - capturedAtEpochMillis, 1_000L)
        return hhmmss.replace(snapshotTimeLine) { match ->
            runCatching {
                // LocalTime wraps at midnight: 23:59:58 plus 5 s gives 00:00:03; a match that
                // fails to parse, such as 25:00:00, is kept unchanged.
                LocalTime.parse(match.value, clockFormat).plusSeconds(elapsedSeconds).format(clockFormat)
            }.getOrDefault(match.value)
        }
    }

    /**
     * A now ending in 250 ms gives 750, and an exact boundary gives 1,000, never 0; floorMod keeps
     * negative times in range.
     */
    fun delayUntilNextSecond(nowEpochMillis: Long): Long =
        1_000L - Math.floorMod(nowEpochMillis, 1_000L)

    private val clockFormat = DateTimeFormatter.ofPattern("HH:mm:ss")
}
