/*
 * Immutable snapshot of a K-line layer viewport: center, nodes and follow-now flag.
 */
package com.zalvato.threeendapp.ui.data

data class AwakeKlineLayerViewport(
    val center: Double,
    val nodes: Float,
    val followNow: Boolean,
)
