package com.zalvato.threeendapp.core

/**
 * Decides how far a delivery may continue and whether the next index bucket has
 * superseded it.
 */
object ThreeEndReminderSupersedePolicy {

    /**
     * Chooses the next application/alarm continuation point.
     *
     * The continuation can never fall before the current due time and is capped by
     * [maxEffectUntilEpochMillis]. A known next bucket shortens that window.
     */
    fun continuationDueEpochMillis(
        currentDueEpochMillis: Long,
        maxEffectUntilEpochMillis: Long,
        nextBucketDueEpochMillis: Long?,
    ): Long {
        val knownWindowEnd = nextBucketDueEpochMillis
            ?.let { minOf(maxEffectUntilEpochMillis, it) }
            ?: maxEffectUntilEpochMillis
        // Example: current 100, max 500, next 300 gives 300; next 50 gives 100, never earlier than
        // current.
        return maxOf(currentDueEpochMillis, knownWindowEnd)
    }

    /**
     * Null never supersedes; a bucket due exactly at serverNow does.
     */
    fun supersededByNextBucket(nextBucketDueEpochMillis: Long?, serverNowEpochMillis: Long): Boolean =
        nextBucketDueEpochMillis != null && nextBucketDueEpochMillis <= serverNowEpochMillis
}
