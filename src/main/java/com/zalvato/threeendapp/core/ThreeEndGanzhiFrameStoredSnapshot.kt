/*
 * Holds a frame series, an estimated server now, and an optional entry reader keyed by epoch
 * second and server offset.
 */
package com.zalvato.threeendapp.core

import java.time.OffsetDateTime

internal data class ThreeEndGanzhiFrameStoredSnapshot(
    val series: ThreeEndGanzhiFrameSeries,
    val estimatedServerNow: OffsetDateTime,
    val entryReader: ((epochSecond: Long, serverOffsetTotalSeconds: Int) -> ThreeEndGanzhiFrameEntrySelection?)? = null
)
