/*
 * Titled item list kept whole, not split into left and right columns.
 */
package com.zalvato.threeendapp.core

data class ThreeEndJointPairSection(
    val title: String,
    val items: List<ThreeEndJointAnalysisItem>,
)
