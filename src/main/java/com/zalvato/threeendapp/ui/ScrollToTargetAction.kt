/*
 * Smooth-scrolls so the target sits 24dp from the scroller's left edge, clamped at zero near the
 * start.
 */
package com.zalvato.threeendapp.ui

import android.view.View
import android.widget.HorizontalScrollView

internal class ScrollToTargetAction(
    private val scroller: HorizontalScrollView,
    private val target: View,
    private val renderer: DataCalendarRenderer,
) : () -> Unit {
    override fun invoke() {
        scroller.smoothScrollTo(
            (target.left - renderer.dp(24f)).coerceAtLeast(0),
            0,
        )
    }
}
