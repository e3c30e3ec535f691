package com.zalvato.threeendapp.core

/**
 * One titled line of a joint analysis column or pair section; the title may be empty.
 */
data class ThreeEndJointAnalysisItem(
    val title: String,
    val body: String,
)
