/*
 * A glyph with three independent boolean flags and a free-text frame state.
 */
package com.zalvato.threeendapp.core

data class ThreeEndGanzhiFrameNode(
  val glyph: String,
  val automaticMagenta: Boolean,
  val magenta: Boolean,
  val black: Boolean,
  val frameState: String
)
