/*
 * Defers a horizontal scroll until a view has a real width, firing at most once.
 */
package com.zalvato.threeendapp.ui

import android.view.View
import android.widget.HorizontalScrollView

/** 视图得到非零宽度的布局后移除自身，再把滚动投递到滚动容器上执行。 */
class ScrollAfterLayoutListener internal constructor(
    private val scroller: HorizontalScrollView,
    private val scroll: () -> Unit,
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int,
    ) {
        // Zero-width layouts are ignored, and the listener stays attached for the next pass.
        if (right - left <= 0) return
        v.removeOnLayoutChangeListener(this)
        // Posting runs the scroll after the current layout pass finishes.
        scroller.post(scroll)
    }
}
