/*
 * Builds the app's bottom tab bar and switches between its top-level activities. Off the watch,
 * create returns a BuildStampNavigationBar with one equal-width label per page and the active page
 * highlighted; tapping the active label runs the optional callback, and tapping another calls
 * open. When WatchActivity.shouldUse is true, no bar is built: an edge swipe-back is installed and
 * either a placeholder (create) or a hidden host (attach) stands in. open maps each page to an
 * activity, starts it with clear-top and single-top flags, and then finishes the current activity.
 */
package com.zalvato.threeendapp.ui.navigation

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.zalvato.threeendapp.ui.Flame2SectionActivity
import com.zalvato.threeendapp.ui.GeographyActivity
import com.zalvato.threeendapp.ui.MyActivity
import com.zalvato.threeendapp.ui.data.DataChartActivity
import com.zalvato.threeendapp.ui.flame2.AwakeFlame2Activity
import com.zalvato.threeendapp.ui.flame2.WatchActivity
import com.zalvato.threeendapp.ui.joint.JointActivity
import com.zalvato.threeendapp.ui.watchface.WatchNavigation

object ThreeEndNavigation {
    /**
     * The shorter overloads serve Java callers and pass no tap callback and false for
     * allowOnWatch.
     */
    @JvmStatic
    fun create(activity: Activity, active: ThreeEndTopPage): View =
        create(activity, active, null, false)

    @JvmStatic
    fun create(activity: Activity, active: ThreeEndTopPage, onActiveTap: Runnable?): View =
        create(activity, active, onActiveTap, false)

    @JvmStatic
    fun create(
        activity: Activity,
        active: ThreeEndTopPage,
        onActiveTap: Runnable?,
        allowOnWatch: Boolean,
    ): View {
        // The watch check comes before any bar is built, so watch callers never get tab labels.
        if (WatchActivity.shouldUse(activity)) {
            WatchNavigation.installEdgeSwipeBack(activity)
            return WatchNavigation.emptyPlaceholder(activity)
        }
        return BuildStampNavigationBar(activity, showStamp = true).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            // The 44dp minimum height is converted to pixels with dp below.
            minimumHeight = activity.dp(THREE_END_BOTTOM_NAV_HEIGHT_DP)
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(Color.argb(246, 9, 23, 42), Color.argb(252, 5, 13, 25)),
            )
            availablePages(activity).forEach { page ->
                addView(TextView(activity).apply {
                    gravity = Gravity.CENTER
                    text = page.label
                    // The spoken description adds a suffix to the visible label.
                    contentDescription = "${page.label}界面"
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f)
                    setTextColor(
                        if (page == active) Color.rgb(255, 164, 69) else Color.rgb(142, 163, 188),
                    )
                    typeface = Typeface.create(
                        "sans-serif",
                        if (page == active) Typeface.BOLD else Typeface.NORMAL,
                    )
                    isClickable = true
                    isFocusable = true
                    setOnClickListener {
                        // A tap on the active tab does not navigate; it only runs onActiveTap, if
                        // one was given.
                        if (page == active) onActiveTap?.run()
                        else open(activity, page)
                    }
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
            }
        }
    }

    @JvmStatic
    @JvmOverloads
    fun attach(
        host: ViewGroup,
        activity: Activity,
        active: ThreeEndTopPage,
        allowOnWatch: Boolean = false,
    ) {
        // The host is cleared first, so repeated attach calls do not stack bars.
        host.removeAllViews()
        if (WatchActivity.shouldUse(activity)) {
            WatchNavigation.installEdgeSwipeBack(activity)
            host.visibility = View.GONE
            return
        }
        host.visibility = View.VISIBLE
        host.addView(create(activity, active, null, allowOnWatch), ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        ))
    }

    @JvmStatic
    fun open(activity: Activity, page: ThreeEndTopPage) {
        val useXtqWatch = WatchActivity.shouldUse(activity)
        // On the watch, pages outside WatchNavigation.pages() are ignored without any feedback.
        if (useXtqWatch && page !in WatchNavigation.pages()) return
        val target = when (page) {
            // ENERGY is the only page whose target depends on the watch check.
            ThreeEndTopPage.ENERGY -> if (useXtqWatch) {
                WatchActivity::class.java
            } else {
                AwakeFlame2Activity::class.java
            }
            ThreeEndTopPage.DATA -> DataChartActivity::class.java
            ThreeEndTopPage.SLOT -> Flame2SectionActivity::class.java
            ThreeEndTopPage.MY -> MyActivity::class.java
            ThreeEndTopPage.JOINT -> JointActivity::class.java
            ThreeEndTopPage.GEOGRAPHY -> GeographyActivity::class.java
        }
        activity.startActivity(
            Intent(activity, target)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
        )
        // Finishing the current activity keeps tab switches from piling up on the back stack.
        activity.finish()
    }

    private fun availablePages(activity: Activity): List<ThreeEndTopPage> =
        availablePages(WatchActivity.shouldUse(activity))

    /**
     * Taking the flag directly lets the choice be made without an Activity.
     */
    internal fun availablePages(useXtqWatch: Boolean): List<ThreeEndTopPage> =
        if (useXtqWatch) WatchNavigation.pages() else ThreeEndTopPage.entries

    /**
     * Adding 0.5 rounds to the nearest pixel: 44 at density 2.625 is 115.5, which becomes 116.
     */
    private fun Activity.dp(value: Int): Int =
        (value * resources.displayMetrics.density + 0.5f).toInt()
}
