/*
 * Pairs a reminder series with an estimated server clock reading.
 */
package com.zalvato.threeendapp.core

import java.time.OffsetDateTime

/**
 * Both flags default to false unless a caller sets them.
 */
data class ThreeEndReminderSeriesSnapshot(
    val series: ThreeEndReminderSeries,
    val estimatedServerNow: OffsetDateTime,
    val fragmentBacked: Boolean = false,
    val legacyProvenance: Boolean = false
)
