/*
 * Pairs a reminder series with a downloaded flag.
 */
package com.zalvato.threeendapp.core

internal data class ReminderSeriesDownload(
    val series: ThreeEndReminderSeries,
    val downloaded: Boolean
)
