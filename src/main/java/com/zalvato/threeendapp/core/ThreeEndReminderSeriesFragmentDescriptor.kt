package com.zalvato.threeendapp.core

/**
 * Descriptor-only reminder cache entry for a list fragment; it holds no raw
 * server body.
 */
data class ThreeEndReminderSeriesFragmentDescriptor(
    val index: Int,
    val windowStartSystemMillis: Long,
    val windowEndInclusiveSystemMillis: Long,
    val eventCount: Int,
    val packageId: String,
    val contentHash: String,
)
