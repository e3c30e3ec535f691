package com.zalvato.threeendapp.ui.watchface

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.Window
import com.zalvato.threeendapp.ui.flame2.WatchActivity
import com.zalvato.threeendapp.ui.navigation.ThreeEndTopPage
import kotlin.jvm.JvmStatic

/**
 * 手表上的页面导航：没有底栏，只有这几页；从左缘向右滑回到火焰页。
 */
object WatchNavigation {
    /** Pages that scale down for a watch; the others stay out of reach there. */
    private val PAGES = listOf(
        ThreeEndTopPage.ENERGY,
        ThreeEndTopPage.MY,
        ThreeEndTopPage.JOINT,
        ThreeEndTopPage.GEOGRAPHY,
    )

    /** A swipe counts only when it starts within this band at the left edge. */
    private const val EDGE_DP = 24f

    @JvmStatic
    fun pages(): List<ThreeEndTopPage> = PAGES

    /** Stands where the bottom bar would be; takes no room. */
    @JvmStatic
    fun emptyPlaceholder(activity: Activity): View = View(activity).apply { visibility = View.GONE }

    /**
     * Installed once per window: a right swipe from the left edge opens the flame page again.
     */
    @JvmStatic
    fun installEdgeSwipeBack(activity: Activity) {
        if (!BackToFlamePolicy.applies(activity.javaClass.name)) return
        val window = activity.window ?: return
        val original = window.callback ?: return
        if (original is EdgeSwipeCallback) return
        window.callback = EdgeSwipeCallback(activity, original)
    }

    private class EdgeSwipeCallback(
        private val activity: Activity,
        private val original: Window.Callback,
    ) : Window.Callback by original {
        private var downX = -1f
        private var downY = 0f
        private var downAt = 0L

        override fun dispatchTouchEvent(event: MotionEvent): Boolean {
            val density = activity.resources.displayMetrics.density
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = if (event.x <= EDGE_DP * density) event.x else -1f
                    downY = event.y
                    downAt = SystemClock.uptimeMillis()
                }
                MotionEvent.ACTION_UP -> if (downX >= 0f) {
                    val back = WatchEdgeSwipe.isBackSwipe(
                        (event.x - downX) / density,
                        (event.y - downY) / density,
                        SystemClock.uptimeMillis() - downAt,
                    )
                    downX = -1f
                    if (back) {
                        // Same as opening the energy tab: the flame instance in the task is
                        // reused and this page is finished.
                        activity.startActivity(
                            Intent(activity, WatchActivity::class.java)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
                        )
                        activity.finish()
                        return true
                    }
                }
                MotionEvent.ACTION_CANCEL -> downX = -1f
            }
            return original.dispatchTouchEvent(event)
        }
    }
}
