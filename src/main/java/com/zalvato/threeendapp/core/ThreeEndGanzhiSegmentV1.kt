/*
 * Holds one ganzhi value with the effective-from and effective-until strings that bound it.
 */
package com.zalvato.threeendapp.core

data class ThreeEndGanzhiSegmentV1(
    val effectiveFrom: String,
    val effectiveUntil: String,
    val ganzhi: String
)
