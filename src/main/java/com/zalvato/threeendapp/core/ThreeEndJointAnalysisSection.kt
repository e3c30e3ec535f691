/*
 * One coded, titled section, pairing a left column with a right column.
 */
package com.zalvato.threeendapp.core

data class ThreeEndJointAnalysisSection(
    val code: String,
    val title: String,
    val left: ThreeEndJointAnalysisColumn,
    val right: ThreeEndJointAnalysisColumn,
)
