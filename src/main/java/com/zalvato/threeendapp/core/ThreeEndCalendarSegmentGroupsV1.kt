/*
 * Bundles day segments with hour, ke and fen segments, which share one element type.
 */
package com.zalvato.threeendapp.core

data class ThreeEndCalendarSegmentGroupsV1(
    val day: List<ThreeEndDaySegmentV1>,
    val hour: List<ThreeEndGanzhiSegmentV1>,
    val ke: List<ThreeEndGanzhiSegmentV1>,
    val fen: List<ThreeEndGanzhiSegmentV1>,
)
