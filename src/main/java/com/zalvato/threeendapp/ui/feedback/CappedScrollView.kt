package com.zalvato.threeendapp.ui.feedback

import android.content.Context
import android.widget.ScrollView

/** A [ScrollView] whose height never exceeds [maxHeightPx]; used by the dialogs' scroll areas. */
class CappedScrollView(
    context: Context,
    private val maxHeightPx: Int,
) : ScrollView(context) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val specMode = MeasureSpec.getMode(heightMeasureSpec)
        val specHeight = MeasureSpec.getSize(heightMeasureSpec)
        val cappedHeight = when (specMode) {
            // An unbounded parent gets the cap itself. AT_MOST lets content shorter than the
            // cap stay short.
            MeasureSpec.UNSPECIFIED -> maxHeightPx
            else -> minOf(specHeight, maxHeightPx)
        }
        super.onMeasure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(cappedHeight, MeasureSpec.AT_MOST),
        )
    }
}
