/*
 * Describes one series block: entry range, time span ending exclusively, and two hashes.
 */
package com.zalvato.threeendapp.core

data class ThreeEndFlame2BlockDescriptor(
    val index: Int,
    val firstEntryIndex: Int,
    val entryCount: Int,
    val firstBoundaryEpochMillis: Long,
    val endBoundaryEpochMillisExclusive: Long,
    val compressedSha256: String,
    val contentHash: String
)
