/*
 * Pairs a Ganzhi frame series with its downloaded flag.
 */
package com.zalvato.threeendapp.core

internal data class GanzhiFrameSeriesDownload(
    val series: ThreeEndGanzhiFrameSeries,
    val downloaded: Boolean
)
