package com.zalvato.threeendapp.core

/** Awake-kline series as returned by the series endpoint. */
data class ThreeEndAwakeKlineSeries(
    val level: AwakeKlineLevel,
    val effectiveFromMillis: Long,
    val effectiveUntilMillis: Long,
    /** Package identifier; null or blank values are rejected by the parser. */
    val packageId: String,
    /** Profile version label; null or blank values are rejected by the parser. */
    val profileVersion: String,
    val points: List<AwakeKlinePoint>,
    val downsampled: Boolean,
)
