/*
 * Lays out children as if on the full design canvas and shrinks them uniformly to fit a smaller
 * panel. `onMeasure`, `onLayout` and `designToHost` each recompute the same fit from size and
 * density. Measure gives each child the fit's child size. Layout places each child at the origin,
 * then scales and translates it. `designToHost` applies that same transform to a design point, so
 * callers can find where a dp position lands in host pixels.
 */
package com.zalvato.threeendapp.ui.watchface.offlineflame

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

internal class OfflineFlameScaleHost @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * Recomputed on every read from the current size; before the first layout, width and height
     * are zero, so this yields scale 1 and zero offsets.
     */
    internal val currentFit: OfflineFlameFit.Fit
        get() = OfflineFlameFit.compute(
            width = width,
            height = height,
            density = resources.displayMetrics.density
        )

    /**
     * The design(dp) -> host-pixel mapping, including the scale-to-fit
     * contraction.
     */
    fun designToHost(xDp: Float, yDp: Float): Pair<Float, Float> {
        val fit = currentFit
        val density = resources.displayMetrics.density
        // Example with density 2 and a 349x349 px host: design is 698 px, scale is 0.5 and offsets
        // are 0, so the dp point (100, 50) maps to (100, 50) px.
        return (fit.offsetX + xDp * density * fit.scale) to
            (fit.offsetY + yDp * density * fit.scale)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val availableWidth = MeasureSpec.getSize(widthMeasureSpec)
        val availableHeight = MeasureSpec.getSize(heightMeasureSpec)
        // The spec sizes are taken as-is whatever the mode, so the host always claims exactly the
        // space it is offered.
        setMeasuredDimension(availableWidth, availableHeight)

        val fit = OfflineFlameFit.compute(
            width = availableWidth,
            height = availableHeight,
            density = resources.displayMetrics.density
        )
        for (index in 0 until childCount) {
            // Children are measured at the fit's child size rather than the panel size, so they
            // lay out at least at the design size.
            getChildAt(index).measure(
                MeasureSpec.makeMeasureSpec(
                    fit.childWidth,
                    MeasureSpec.EXACTLY
                ),
                MeasureSpec.makeMeasureSpec(
                    fit.childHeight,
                    MeasureSpec.EXACTLY
                )
            )
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val fit = OfflineFlameFit.compute(
            width = right - left,
            height = bottom - top,
            density = resources.displayMetrics.density
        )
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            child.layout(0, 0, fit.childWidth, fit.childHeight)
            // Scale-to-fit from the top-left corner, then center by translation.
            child.pivotX = 0f
            child.pivotY = 0f
            child.scaleX = fit.scale
            child.scaleY = fit.scale
            child.translationX = fit.offsetX
            child.translationY = fit.offsetY
        }
    }
}
