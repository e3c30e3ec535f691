/*
 * Immutable value pairing a from/until span with its ganzhi, civil-date and lunar text; solarTerm
 * may be null.
 */
package com.zalvato.threeendapp.core

data class ThreeEndDaySegmentV1(
    val effectiveFrom: String,
    val effectiveUntil: String,
    val ganzhi: String,
    val civilDate: String,
    val lunarText: String,
    val solarTerm: String?,
)
