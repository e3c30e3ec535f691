/*
 * Holds label and value string lists together with the evaluation time, algorithm version and
 * source hash.
 */
package com.zalvato.threeendapp.core

data class ThreeEndUserGanzhiV1(
    val labels: List<String>,
    val values: List<String>,
    val evaluatedAt: String,
    val algorithmVersion: String,
    val sourceHash: String,
)
