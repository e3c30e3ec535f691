package com.zalvato.threeendapp.ui.watchpages

import android.app.Activity
import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import com.zalvato.threeendapp.R
import com.zalvato.threeendapp.ui.flame2.WatchActivity
import kotlin.jvm.JvmStatic
import kotlin.math.roundToInt

/**
 * Scales the shared XML pages down on small watch displays.
 *
 * The phone layouts are used as the base, but their padding, margins, text
 * sizes, minimum sizes and layout sizes are scaled from the current short
 * side of the display. [MIN_TEXT_SP] keeps small-screen text readable.
 *
 * View handling is idempotent: each view remembers what was applied to it.
 */
object WatchPageCompact {
    /**
     * The authored phone width, in dp, for the space scale.
     */
    private const val PHONE_BASE_DP = 400f

    /**
     * Smallest size the scaling will give to text.
     */
    const val MIN_TEXT_SP = 11f

    /**
     * Whether the watch layout applies to this context.
     */
    @JvmStatic
    fun isWatch(context: Context): Boolean = WatchActivity.shouldUse(context)

    /**
     * Dimensional scale: the short side over the phone base width, pinned
     * to [0.62, 0.9].
     */
    @JvmStatic
    fun spaceScale(shortSideDp: Int): Float =
        (shortSideDp / PHONE_BASE_DP).coerceIn(0.62f, 0.9f)

    /**
     * Text scale is half the short side over 360 plus 0.45, pinned to [0.8, 0.95]. Example: 200 dp
     * gives 0.45 + 100/360 ≈ 0.73, which pins to 0.8; 360 dp or more reaches 0.95.
     */
    @JvmStatic
    fun textScale(shortSideDp: Int): Float {
        val sw = shortSideDp * 0.5f
        return (0.45f + (sw / 360f)).coerceIn(0.8f, 0.95f)
    }

    /** Compact one sp size, never below [MIN_TEXT_SP]. */
    @JvmStatic
    fun scaledTextSp(originalSp: Float, scale: Float): Float =
        if (originalSp <= MIN_TEXT_SP) originalSp else maxOf(MIN_TEXT_SP, originalSp * scale)

    /** Scale one space value while preserving positive layout intent. */
    @JvmStatic
    fun scaledPx(originalPx: Int, scale: Float): Int =
        if (originalPx <= 0) originalPx else maxOf(1, (originalPx * scale).roundToInt())

    /**
     * The current short side in dp, taken from the configuration, with the
     * display metrics as a fallback.
     */
    @JvmStatic
    fun shortSideDp(context: Context): Int {
        val config = context.resources.configuration
        // The floor of 0.1 keeps the fallback division below away from zero.
        val density = context.resources.displayMetrics.density.coerceAtLeast(0.1f)
        // A configuration value of 0 means undefined, so the raw pixel size over density is used
        // instead.
        val w = config.screenWidthDp.takeIf { it > 0 }
            ?: (context.resources.displayMetrics.widthPixels / density).toInt()
        val h = config.screenHeightDp.takeIf { it > 0 }
            ?: (context.resources.displayMetrics.heightPixels / density).toInt()
        return minOf(w, h)
    }

    /** Scaled dp-to-px for one explicit programmatic view. */
    @JvmStatic
    fun dp(context: Context, dp: Int): Int {
        val density = context.resources.displayMetrics.density
        val scale = if (isWatch(context)) spaceScale(shortSideDp(context)) else 1f
        // Any positive dp gives at least 1 px. Example: 2 dp at density 1 and scale 0.62 gives
        // 1.24, which rounds to 1.
        return maxOf(if (dp > 0) 1 else 0, (dp * density * scale).roundToInt())
    }

    /**
     * Off the watch the size is returned unchanged.
     */
    @JvmStatic
    fun sp(context: Context, sp: Float): Float =
        if (isWatch(context)) scaledTextSp(sp, textScale(shortSideDp(context))) else sp

    /**
     * Keep one view out of every current and future traversal.
     */
    @JvmStatic
    fun skip(view: View) {
        view.setTag(R.id.watchPageCompactSkip, true)
    }

    /**
     * Hide the bottom navigation, walk the content tree once and install the
     * relayout listener.
     */
    @JvmStatic
    fun install(activity: Activity) {
        if (!isWatch(activity)) return
        hideBottomNavigation(activity)
        val root = activity.findViewById<View>(android.R.id.content) ?: return
        install(activity, root)
    }

    /**
     * Hide the bottom navigation host, if this activity has one.
     */
    @JvmStatic
    fun hideBottomNavigation(activity: Activity) {
        if (!isWatch(activity)) return
        activity.findViewById<View>(R.id.threeEndBottomNavHost)?.let(::hideNavigationHost)
    }

    /**
     * Hide one navigation host on the watch.
     */
    @JvmStatic
    fun hideNavigationHost(host: View) {
        if (!isWatch(host.context)) return
        host.visibility = View.GONE
    }

    /**
     * Walk [root] once and, the first time only, install listeners that walk
     * it again after each layout.
     */
    @JvmStatic
    fun install(activity: Activity, root: View) {
        if (!isWatch(activity)) return
        val scale = spaceScale(shortSideDp(activity))
        val text = textScale(shortSideDp(activity))
        // scaledDensity converts the views' pixel text sizes back to sp before scaling.
        val density = activity.resources.displayMetrics.scaledDensity
        val pass = Pass(scale, text, density)
        // The walk runs on every call. The tag below only stops the listeners from being added
        // twice.
        pass.walk(root)
        if (root.getTag(R.id.watchPageCompactInstalled) == true) return
        root.setTag(R.id.watchPageCompactInstalled, true)

        // A layout marks the tree; the next pre-draw walks it again.
        var childDirty = false
        val observer = root.viewTreeObserver
        // Any layout of the tree, including one this walk caused, marks it for another walk.
        observer.addOnGlobalLayoutListener { childDirty = true }
        observer.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                if (!childDirty) return true
                childDirty = false
                // Cancel this draw if the walk changed anything.
                return !pass.walk(root)
            }
        })
    }

    /** Compact one tree synchronously, without installing listeners. */
    @JvmStatic
    fun compactOnce(context: Context, root: View) {
        if (!isWatch(context)) return
        val shortSide = shortSideDp(context)
        Pass(
            spaceScale(shortSide),
            textScale(shortSide),
            context.resources.displayMetrics.scaledDensity,
        ).walk(root)
    }

    /**
     * One scaling pass: the space scale, the text scale and the text density. walk returns true if
     * any view in the tree changed.
     */
    private class Pass(
        val space: Float,
        val text: Float,
        val density: Float,
    ) {
        fun walk(v: View): Boolean {
            // Returning here also skips every child, so a skipped view shields its whole subtree.
            if (v.getTag(R.id.watchPageCompactSkip) == true) return false
            // The bottom navigation is left untouched.
            if (v.id == R.id.threeEndBottomNavHost) return false

            if (v is EditText) {
                // Keep the watch IME flags on every field the walk reaches.
                WatchInput.applyWatchImeFlags(v)
            }
            var changed = compact(v)
            if (v is ViewGroup) {
                for (i in 0 until v.childCount) {
                    // walk comes first so it still visits every child after an earlier change.
                    changed = walk(v.getChildAt(i)) || changed
                }
            }
            return changed
        }

        private fun compact(view: View): Boolean {
            var record = view.getTag(R.id.watchPageCompactRecord) as? Record
            if (record == null) {
                record = Record()
                view.setTag(R.id.watchPageCompactRecord, record)
            }
            // After more than three outside rewrites of the text size, the view is no longer
            // touched.
            if (record.rewrites > 3) return false
            var changed = false

            if (view is TextView) {
                // Rescale only when the size differs from what was applied last;
                // each outside rewrite counts against the limit.
                val current = view.textSize
                // The values match when nothing outside has reset the size since the last pass,
                // which keeps repeated walks from shrinking it again.
                if (current != record.textApplied) {
                    // NaN marks the first application, and that one is not counted as a rewrite.
                    if (!record.textApplied.isNaN()) {
                        record.rewrites += 1; if (record.rewrites > 3) return false
                    }
                    record.textOriginal = current
                    val scaled = scaledTextSp(current / density, text)
                    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, scaled)
                    // Stores the pixel size the view actually reports, so the next comparison
                    // matches exactly.
                    record.textApplied = view.textSize
                    if (record.textApplied != current) changed = true
                }
            }

            // Compound buttons keep their own padding.
            if (view !is CompoundButton) {
                val pad =
                    intArrayOf(
                        view.paddingStart,
                        view.paddingTop,
                        view.paddingEnd,
                        view.paddingBottom,
                    )
                // padApplied starts at -1, so the first visit always scales.
                if (!pad.contentEquals(record.padApplied)) {
                    System.arraycopy(pad, 0, record.padOriginal, 0, 4)
                    val applied =
                        IntArray(4) { i -> scaledPx(pad[i], space) }
                    view.setPaddingRelative(applied[0], applied[1], applied[2], applied[3])
                    System.arraycopy(applied, 0, record.padApplied, 0, 4)
                    if (!applied.contentEquals(pad)) changed = true
                }
            }
            changed = minSizes(view, record) || changed

            changed = layoutParams(view, record) || changed
            return changed
        }

        private fun minSizes(view: View, record: Record): Boolean {
            var changed = false
            val minH = view.minimumHeight
            if (minH != record.minHeightApplied) {
                record.minHeightOriginal = minH
                val target = scaledPx(minH, space)
                view.minimumHeight = target
                if (view is TextView && view.minHeight >= 0) view.minHeight = target
                record.minHeightApplied = target
                changed = target != minH
            }
            val minW = view.minimumWidth
            if (minW != record.minWidthApplied) {
                record.minWidthOriginal = minW
                val target = scaledPx(minW, space)
                view.minimumWidth = target
                if (view is TextView && view.minWidth >= 0) view.minWidth = target
                record.minWidthApplied = target
                // A change already found for the height is never cleared here.
                if (!changed) changed = target != minW
            }
            return changed
        }

        private fun layoutParams(view: View, record: Record): Boolean {
            val lp = view.layoutParams ?: return false
            var changed = false
            // The Int.MIN_VALUE start means the first visit always scales. MATCH_PARENT and
            // WRAP_CONTENT are negative, so scaledPx leaves them unchanged.
            if (lp.width != record.widthApplied) {
                record.widthOriginal = lp.width
                lp.width = scaledPx(lp.width, space)
                record.widthApplied = lp.width
                changed =
                    lp.width !=
                        record.widthOriginal
            }
            if (lp.height != record.heightApplied) {
                record.heightOriginal = lp.height
                lp.height = scaledPx(lp.height, space)
                record.heightApplied = lp.height
                changed =
                    changed ||
                    lp.height !=
                        record.heightOriginal
            }
            if (lp is ViewGroup.MarginLayoutParams) {
                val margins =
                    intArrayOf(
                        lp.marginStart,
                        lp.topMargin,
                        lp.marginEnd,
                        lp.bottomMargin,
                    )
                if (!margins.contentEquals(record.marginApplied)) {
                    System.arraycopy(margins, 0, record.marginOriginal, 0, 4)
                    val applied =
                        IntArray(4) { i -> scaledPx(margins[i], space) }
                    lp.marginStart = applied[0]
                    lp.topMargin = applied[1]
                    lp.marginEnd = applied[2]
                    lp.bottomMargin = applied[3]
                    System.arraycopy(applied, 0, record.marginApplied, 0, 4)
                    changed = changed || !applied.contentEquals(margins)
                }
            }
            // Setting the params again requests a layout, and this only happens when something
            // changed.
            if (changed) view.layoutParams = lp
            return changed
        }
    }

    /** Original values and installed values for one View instance. */
    private class Record {
        /**
         * NaN means no text size has been applied yet.
         */
        var textOriginal: Float = Float.NaN
        var textApplied: Float = Float.NaN
        val padOriginal = IntArray(4); val padApplied = intArrayOf(-1,-1,-1,-1)
        /**
         * Int.MIN_VALUE in the first slot makes the first comparison fail even when every margin
         * is zero.
         */
        val marginOriginal = IntArray(4); val marginApplied = intArrayOf(Int.MIN_VALUE,0,0,0)
        var minHeightOriginal = 0; var minHeightApplied = -1
        var minWidthOriginal = 0; var minWidthApplied = -1
        var widthOriginal = 0; var widthApplied = Int.MIN_VALUE
        var heightOriginal = 0; var heightApplied = Int.MIN_VALUE
        var rewrites = 0
    }

    private const val MAX_REWRITES = 3
}
