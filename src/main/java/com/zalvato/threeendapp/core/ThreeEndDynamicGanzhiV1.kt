/*
 * Immutable value bundling label and value string lists with a validity span, algorithm version
 * and source hash.
 */
package com.zalvato.threeendapp.core

data class ThreeEndDynamicGanzhiV1(
    val labels: List<String>,
    val values: List<String>,
    val effectiveFrom: String,
    val effectiveUntil: String,
    val algorithmVersion: String,
    val sourceHash: String,
)
