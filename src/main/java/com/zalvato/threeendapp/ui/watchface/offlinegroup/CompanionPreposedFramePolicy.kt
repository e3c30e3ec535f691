package com.zalvato.threeendapp.ui.watchface.offlinegroup

/** Maps a clock instant onto a pack of one-minute preposed frames. */
object CompanionPreposedFramePolicy {
    private const val MINUTE_MILLIS = 60_000L
    /** Maximum age of an unframed snapshot that still counts as recent. */
    private const val LEGACY_AGE_MILLIS = 120_000L

    /** Index of the minute frame covering [nowMillis]; up to 30 s before [baseMillis] maps to the first frame. */
    fun indexAt(nowMillis: Long, baseMillis: Long, frameCount: Int): Int? {
        // A non-positive base or frame count means there is no usable pack.
        if (baseMillis <= 0L || frameCount <= 0) return null
        val delta = nowMillis - baseMillis
        // The end is exclusive: with 3 frames, delta must be below 180_000 ms.
        if (delta < -30_000L || delta >= frameCount * MINUTE_MILLIS) return null
        // Up to 30 s early clamps to frame 0. Otherwise, for example, delta 150_000 gives frame 2.
        return (delta.coerceAtLeast(0L) / MINUTE_MILLIS).toInt()
    }

    /** True when the snapshot was captured at most 30 s in the future and at most [LEGACY_AGE_MILLIS] ago. */
    fun recentUnframedSnapshot(nowMillis: Long, capturedMillis: Long): Boolean {
        if (capturedMillis <= 0L) return false
        val delta = nowMillis - capturedMillis
        return delta in -30_000L..LEGACY_AGE_MILLIS
    }
}
