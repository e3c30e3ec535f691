/*
 * E.g. 70dp right and 40dp down in 0.5s counts, since 70 ≥ 60 and 70 > 60.
 */
package com.zalvato.threeendapp.ui.watchface

import kotlin.math.abs

/** 判断一次边缘滑动是否算返回：向右至少 60dp、以水平为主、且在 1 秒内完成。 */
internal object WatchEdgeSwipe {
    fun isBackSwipe(dxDp: Float, dyDp: Float, durationMs: Long): Boolean =
        dxDp >= 60f &&
            abs(dxDp) > abs(dyDp) * 1.5f &&
            durationMs in 0..1000

}
