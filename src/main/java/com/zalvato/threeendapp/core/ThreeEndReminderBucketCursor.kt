/*
 * Groups events into buckets by due time and moves a cursor over the leading buckets whose owners
 * have all settled. The cursor is reset to zero whenever the publication's revision, hash or index
 * hash changes. Otherwise the saved cursor is kept, clamped to the bucket count.
 */
package com.zalvato.threeendapp.core

import kotlin.collections.sortedWith
import kotlin.comparisons.compareBy
import kotlin.ranges.coerceIn

/**
 * Deterministic cursor over due-time buckets.
 *
 * The cursor advances only over the initial contiguous settled prefix; an
 * unsettled bucket stops it.
 */
object ThreeEndReminderBucketCursor {
    data class EventRef(
        val ownerKey: String,
        val eventId: String,
        val dueEpochMillis: Long,
        val targetEpochMillis: Long,
        val contentHash: String,
    )

    data class Bucket(
        val dueEpochMillis: Long,
        val events: List<EventRef>,
    )

    /**
     * Sorting by due time, then event id, then content hash fixes the order. groupBy keeps
     * first-seen key order, so due times 5, 3, 5 become buckets [3] and [5, 5].
     */
    fun orderedBuckets(events: List<EventRef>): List<Bucket> =
        events
            .sortedWith(compareBy(EventRef::dueEpochMillis, EventRef::eventId, EventRef::contentHash))
            .groupBy(EventRef::dueEpochMillis)
            .map { (dueEpochMillis, values) -> Bucket(dueEpochMillis, values) }

    /** A new or changed publication intentionally discards old progress. */
    fun cursorForPublication(
        previousRevision: Int?,
        previousHash: String?,
        previousIndexHash: String?,
        previousCursor: Int,
        revision: Int,
        hash: String,
        indexHash: String,
        bucketCount: Int,
    ): Int {
        // A null previous value also counts as a change, so a first publication starts at 0.
        if (
            previousRevision != revision ||
            previousHash != hash ||
            previousIndexHash != indexHash
        ) {
            return 0
        }
        // Clamping handles stored values outside the bucket range: cursor 7 with 4 buckets gives
        // 4, and -2 gives 0.
        return previousCursor.coerceIn(0, bucketCount)
    }

    fun advancedCursor(
        buckets: List<Bucket>,
        cursor: Int,
        nowEpochMillis: Long,
        settledOwnerKeys: Set<String>,
    ): Int {
        var next = cursor.coerceIn(0, buckets.size)
        while (next < buckets.size) {
            val bucket = buckets[next]
            // all is true on an empty list, so an empty bucket counts as settled. With buckets A
            // settled, B unsettled and C settled, cursor 0 stops at 1.
            val bucketComplete =
                bucket.events.all { event -> event.ownerKey in settledOwnerKeys }
            if (!bucketComplete) break
            next += 1
        }
        return next
    }
}
