/*
 * Holds one chart sample at a timestamp, with nullable values and the level it belongs to.
 */
package com.zalvato.threeendapp.core

data class AwakeKlinePoint(
    val epochMillis: Long,
    val label: String,
    val gan: Double?,
    val zhi: Double?,
    val topDownGan: Double?,
    val topDownZhi: Double?,
    val deltaGan: Double?,
    val deltaZhi: Double?,
    val segment: AwakeKlineLevel
)
