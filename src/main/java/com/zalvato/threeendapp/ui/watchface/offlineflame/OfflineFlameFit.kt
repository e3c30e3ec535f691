package com.zalvato.threeendapp.ui.watchface.offlineflame

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

internal object OfflineFlameFit {

    data class Fit(
        val childWidth: Int,
        val childHeight: Int,
        val scale: Float,
        val offsetX: Float,
        val offsetY: Float
    )

    // Side length of the design canvas, in dp.
    const val DESIGN_DP = 349f

    /**
     * Example at density 2: design is 698 px; a 600x800 panel gives child 698x800, scale 600/698 ≈
     * 0.8596, offsetX 0 and offsetY ≈ 56.2.
     */
    fun compute(width: Int, height: Int, density: Float): Fit {
        if (width <= 0 || height <= 0) {
            // Negative sizes clamp to zero with an identity transform, so the child size is never
            // negative.
            return Fit(max(width, 0), max(height, 0), 1f, 0f, 0f)
        }

        val design = (DESIGN_DP * density).roundToInt()
        if (width >= design && height >= design) {
            return Fit(width, height, 1f, 0f, 0f)
        }

        // Below the design size the child keeps at least the design size and
        // is scaled down uniformly, centered in the panel.
        val childWidth = max(width, design)
        val childHeight = max(height, design)
        val scale = min(width / childWidth.toFloat(), height / childHeight.toFloat())
        return Fit(
            childWidth = childWidth,
            childHeight = childHeight,
            scale = scale,
            offsetX = (width - childWidth * scale) / 2f,
            offsetY = (height - childHeight * scale) / 2f
        )
    }
}
