/*
 * A horizontal bar that, when showStamp is true, puts a separate one-line stamp view into the
 * activity's content frame and keeps it just above the bar. On attach the stamp view is created
 * once, moved into the content frame at the paint's line height, and a global layout listener
 * re-aligns it after every layout pass; visibility changes also re-align it. On detach the
 * listener is removed and the stamp's removal is posted, so it is only taken out if the bar is
 * still detached by then.
 */
package com.zalvato.threeendapp.ui.navigation

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import kotlin.math.ceil

class BuildStampNavigationBar(context: Context, private val showStamp: Boolean) : LinearLayout(context) {
    /**
     * Right alignment makes the x passed to drawText the text's right edge.
     */
    private val stampPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(111, 126, 145)
        textAlign = Paint.Align.RIGHT
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 7.5f, context.resources.displayMetrics)
        typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    }
    private val stampLine = buildStampLine("0.1.96-controlled", "12-01 03:04")
    private var stampView: StampView? = null
    /**
     * Kept as a field so the same listener instance can be removed in onDetachedFromWindow.
     */
    private val follow = ViewTreeObserver.OnGlobalLayoutListener { alignStamp() }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!showStamp) return
        // The stamp lives in the content frame, not in this bar, so it can draw above the bar's
        // bounds; with no content frame, nothing is shown.
        val content = rootView?.findViewById<View>(android.R.id.content) as? ViewGroup ?: return
        val view = stampView ?: StampView(context).also { stampView = it }
        // A view that already has a parent cannot be added again, so it is detached from any other
        // parent first.
        if (view.parent !== content) {
            (view.parent as? ViewGroup)?.removeView(view)
            content.addView(view, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, view.lineHeightPx(),
            ))
        }
        viewTreeObserver.addOnGlobalLayoutListener(follow)
        alignStamp()
    }

    override fun onDetachedFromWindow() {
        viewTreeObserver.removeOnGlobalLayoutListener(follow)
        // The post lets a quick detach and reattach keep the stamp in place, since
        // onAttachedToWindow then finds it already in the content frame.
        stampView?.let { leaving -> post { if (!isAttachedToWindow) (leaving.parent as? ViewGroup)?.removeView(leaving) } }
        super.onDetachedFromWindow()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        alignStamp()
    }

    // Keeps the stamp line sitting directly above this bar, hidden while the bar is not laid out or shown.
    private fun alignStamp() {
        val view = stampView ?: return
        val parent = view.parent as? View ?: return
        // A zero width or height means the bar has not been laid out yet.
        if (!isShown || width == 0 || height == 0) {
            view.visibility = View.GONE
            return
        }
        val bar = IntArray(2)
        val root = IntArray(2)
        getLocationInWindow(bar)
        parent.getLocationInWindow(root)
        view.visibility = View.VISIBLE
        // Example: bar top at 1800 in the window, content frame at 80, stamp height 14 gives 1800
        // − 80 − 14 = 1706, so the stamp's bottom meets the bar's top.
        view.translationY = (bar[1] - root[1] - view.layoutParams.height).toFloat()
    }

    private inner class StampView(context: Context) : View(context) {
        init {
            isClickable = false
            isFocusable = false
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }

        /**
         * Rounded up so descenders are not clipped.
         */
        fun lineHeightPx(): Int = ceil(stampPaint.descent() - stampPaint.ascent()).toInt()

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val density = resources.displayMetrics.density
            val right = width - 6f * density
            val baseline = height - stampPaint.descent()
            // Keeps 6dp of inset on each side; at width 1080 and density 3, right is 1062 and
            // available is 1044.
            val available = (width - 12f * density).coerceAtLeast(0f)
            val ellipsized = TextUtils.ellipsize(stampLine, stampPaint, available, TextUtils.TruncateAt.END)
            canvas.drawText(ellipsized, 0, ellipsized.length, right, baseline, stampPaint)
        }
    }
}
