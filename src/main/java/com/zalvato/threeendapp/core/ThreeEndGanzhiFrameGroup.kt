/*
 * Bundles label and pillar strings with frame pairs; nothing ties the list lengths together.
 */
package com.zalvato.threeendapp.core

data class ThreeEndGanzhiFrameGroup(
  val labels: List<String>,
  val pillars: List<String>,
  val frames: List<ThreeEndGanzhiFramePair>
)
