/*
 * Locates a fragment by entry range and half-open millisecond span, with a content hash.
 */
package com.zalvato.threeendapp.core

data class ThreeEndGanzhiFrameFragmentDescriptor(
  val index: Int,
  val firstEntryIndex: Int,
  val entryCount: Int,
  val firstBoundaryEpochMillis: Long,
  val endBoundaryEpochMillisExclusive: Long,
  val contentHash: String
)
