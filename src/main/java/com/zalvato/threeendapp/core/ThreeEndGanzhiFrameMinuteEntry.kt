/*
 * One minute's time texts and pillar strings, with frame nodes keyed by string.
 */
package com.zalvato.threeendapp.core

data class ThreeEndGanzhiFrameMinuteEntry(
  val standardTime: String,
  val trueSolarTime: String,
  val timeDifferenceText: String,
  val pillars: List<String>,
  val frames: Map<String, ThreeEndGanzhiFrameNode>
)
