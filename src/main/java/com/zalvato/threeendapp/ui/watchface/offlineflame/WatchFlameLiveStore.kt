/*
 * Holds the latest list of flame frames, each a JSON object stamped with `sampledAtEpochMillis`,
 * and picks which frame to show at a given time. `publish` swaps in a copy and bumps a version
 * counter, so readers can compare `version()` to spot changes. `choose` takes the latest frame not
 * after now, or the earliest frame if every frame is in the future. It derives the switch time
 * from the next later stamp, and the stale time from the smallest gap between stamps.
 */
package com.zalvato.threeendapp.ui.watchface.offlineflame

import android.content.Context
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

/** In-process store of the watch flame frames. */
internal object WatchFlameLiveStore {

    /**
     * Bumped after the volatile list is written, so a reader that sees the new number also sees
     * that list or a newer one.
     */
    private val version = AtomicLong(0L)

    @Volatile
    private var frames: List<JSONObject> = emptyList()

    fun version(): Long = version.get()

    fun publish(next: List<JSONObject>) {
        // Keep a copy rather than the caller's list.
        frames = next.toList()
        version.incrementAndGet()
    }

    fun clear() = publish(emptyList())

    fun lastFrameAtEpochMillis(): Long {
        // A frame without the key counts as 0, and an empty store returns 0.
        return frames.maxOfOrNull { it.optLong("sampledAtEpochMillis", 0L) } ?: 0L
    }

    fun select(context: Context, nowEpochMillis: Long): Selection? {
        // The volatile field is read once, so the whole choice works on one list.
        return choose(frames, nowEpochMillis)
    }

    internal fun choose(frames: List<JSONObject>, nowEpochMillis: Long): Selection? {
        var current: JSONObject? = null
        var currentSampledAt = Long.MIN_VALUE
        var nextSwitchAt = Long.MAX_VALUE
        for (frame in frames) {
            val sampledAt = frame.optLong("sampledAtEpochMillis", 0L)
            // A frame stamped exactly at now counts as current; among equal stamps the first in
            // list order wins.
            if (sampledAt <= nowEpochMillis) {
                if (sampledAt > currentSampledAt) {
                    current = frame
                    currentSampledAt = sampledAt
                }
            } else if (sampledAt < nextSwitchAt) {
                // The earliest future stamp becomes the switch time; it stays `Long.MAX_VALUE`
                // when no frame lies ahead.
                nextSwitchAt = sampledAt
            }
        }

        val frameStepMillis = frameStepMillis(frames)
        if (current != null) {
            return Selection(
                flame2 = current,
                sampledAtEpochMillis = currentSampledAt,
                nextSwitchAtEpochMillis = nextSwitchAt,
                expiresAtEpochMillis = expiresAt(
                    sampledAtEpochMillis = currentSampledAt,
                    nextSwitchAtEpochMillis = nextSwitchAt,
                    frameStepMillis = frameStepMillis
                )
            )
        }

        // All frames lie in the future: fall back to the earliest one, switching
        // at the next later frame.
        val earliest = frames.minByOrNull { it.optLong("sampledAtEpochMillis", 0L) } ?: return null
        val earliestAt = earliest.optLong("sampledAtEpochMillis", 0L)
        // Stamps equal to the earliest are filtered out, so this is the next distinct later stamp.
        val following = frames.map {
            it.optLong("sampledAtEpochMillis", 0L)
        }.filter { it > earliestAt }.minOrNull() ?: Long.MAX_VALUE
        return Selection(
            flame2 = earliest,
            sampledAtEpochMillis = earliestAt,
            nextSwitchAtEpochMillis = following,
            expiresAtEpochMillis = expiresAt(
                sampledAtEpochMillis = earliestAt,
                nextSwitchAtEpochMillis = following,
                frameStepMillis = frameStepMillis
            )
        )
    }

    /** Without a later frame the selection expires one frame step plus grace
     * after its sample; otherwise it never expires. */
    internal fun expiresAt(
        sampledAtEpochMillis: Long,
        nextSwitchAtEpochMillis: Long,
        frameStepMillis: Long
    ): Long {
        // `Long.MAX_VALUE` is the marker for "no later frame"; whenever a later frame exists, the
        // selection is simply replaced at the switch time instead of expiring.
        if (nextSwitchAtEpochMillis != Long.MAX_VALUE) return Long.MAX_VALUE
        // Example: a frame sampled at 1,000,000 with a 60,000 step expires at 1,120,000.
        return sampledAtEpochMillis + frameStepMillis + STALE_GRACE_MILLIS
    }

    internal fun frameStepMillis(frames: List<JSONObject>): Long {
        val sampledAt = frames
            .map { it.optLong("sampledAtEpochMillis", 0L) }
            .sorted()
        // Example: stamps 0, 60,000, 60,000 and 180,000 give gaps of 60,000, 0 and 120,000. The
        // zero gap is dropped, so the step is 60,000. With one frame, or all frames sharing a
        // stamp, the default is used.
        return sampledAt.zipWithNext { current, next -> next - current }
            .filter { it > 0L }
            .minOrNull()
            ?: DEFAULT_FRAME_STEP_MILLIS
    }

    data class Selection(
        val flame2: JSONObject,
        val sampledAtEpochMillis: Long,
        val nextSwitchAtEpochMillis: Long,
        val expiresAtEpochMillis: Long = Long.MAX_VALUE
    ) {
        /**
         * The check is inclusive: the selection counts as expired at the exact expiry instant.
         */
        fun isExpired(nowEpochMillis: Long): Boolean = nowEpochMillis >= expiresAtEpochMillis
    }

    const val STALE_GRACE_MILLIS = 60_000L

    private const val DEFAULT_FRAME_STEP_MILLIS = 60_000L
}
