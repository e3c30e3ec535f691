/*
 * Alarm time pair; construction throws IllegalArgumentException on a negative bucket or an earlier
 * continuation.
 */
package com.zalvato.threeendapp.core

data class ThreeEndReminderRollingAlarmWindow(
    val currentBucketAtMillis: Long,
    val continuationAtMillis: Long,
) {
    init {
        require(currentBucketAtMillis >= 0L)
        require(continuationAtMillis >= currentBucketAtMillis)
    }
}
