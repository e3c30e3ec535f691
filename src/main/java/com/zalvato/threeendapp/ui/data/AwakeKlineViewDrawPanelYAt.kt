/*
 * Maps a value to a vertical plot position by passing the stored plot bounds to drawPanelYAt. The
 * min and max are mutable references, so later changes to them affect each call.
 */
package com.zalvato.threeendapp.ui.data

import kotlin.jvm.internal.Ref

internal class AwakeKlineViewDrawPanelYAt(
  val plotBottom: Float,
  val minValue: Ref.DoubleRef,
  val maxValue: Ref.DoubleRef,
  val plotTop: Float,
) : Function1<Double, Float> {
  override fun invoke(value: Double) = drawPanelYAt(
    plotBottom = plotBottom,
    minValue = minValue,
    maxValue = maxValue,
    plotTop = plotTop,
    value = value,
  )
}
