/*
 * Reads a point's topDownGan value, possibly null, as a function object.
 */
package com.zalvato.threeendapp.ui.data

import com.zalvato.threeendapp.core.AwakeKlinePoint

internal object AwakeKlineViewDrawPanelTopDownGan : Function1<AwakeKlinePoint, Double?> {
  override fun invoke(p: AwakeKlinePoint) = p.topDownGan
}
