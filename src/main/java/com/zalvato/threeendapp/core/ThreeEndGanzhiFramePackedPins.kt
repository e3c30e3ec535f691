/*
 * Groups packed pin fragments under one series id and manifest content hash.
 */
package com.zalvato.threeendapp.core

data class ThreeEndGanzhiFramePackedPins(
    val seriesId: String,
    val manifestContentHash: String,
    val fragments: List<ThreeEndGanzhiFramePackedPin>,
)
