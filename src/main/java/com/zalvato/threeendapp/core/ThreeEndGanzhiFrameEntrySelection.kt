/*
 * Pairs a required dynamic minute entry with an optional selected entry that may be null.
 */
package com.zalvato.threeendapp.core

data class ThreeEndGanzhiFrameEntrySelection(
  val dynamicEntry: ThreeEndGanzhiFrameMinuteEntry,
  val selectedEntry: ThreeEndGanzhiFrameMinuteEntry?
)
