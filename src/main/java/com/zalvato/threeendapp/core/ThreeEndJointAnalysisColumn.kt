/*
 * Pairs a summary string with its list of analysis items, both exposed as read-only properties.
 */
package com.zalvato.threeendapp.core

data class ThreeEndJointAnalysisColumn(
    val summary: String,
    val items: List<ThreeEndJointAnalysisItem>,
)
