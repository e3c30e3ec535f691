/*
 * Covers WatchActivity under Robolectric. Most tests set the model to "XTQ S100" through
 * ShadowBuild so the app takes the device for a watch. The tests check that the ENERGY tab starts
 * WatchActivity, and that a watch started with a server-unavailable intent shows its offline
 * state. They also drive the face and the bell with touch events. tap and swipe send MotionEvents
 * to the window's decor view, so the views' own touch handling decides which view gets them, and
 * then idle the looper. The last two tests check the phone path and
 * WatchActivity.isXtqWatchIdentity directly.
 */
package com.zalvato.threeendapp.watch

import android.app.Activity
import android.app.AlertDialog
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ViewFlipper
import com.zalvato.threeendapp.R
import com.zalvato.threeendapp.ThreeEndTestHost
import com.zalvato.threeendapp.ui.flame2.AwakeFlame2Activity
import com.zalvato.threeendapp.ui.flame2.WatchActivity
import com.zalvato.threeendapp.ui.navigation.ThreeEndNavigation
import com.zalvato.threeendapp.ui.navigation.ThreeEndTopPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class WatchScreenTest {
    @Before
    fun setUp() = ThreeEndTestHost.prepare()

    @Test
    fun energyTabOpensTheWatchScreenOnAWatch() {
        ShadowBuild.setModel("XTQ S100")
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        ThreeEndNavigation.open(from, ThreeEndTopPage.ENERGY)
        // nextStartedActivity removes the intent it returns. The same intent object is then reused
        // below to build WatchActivity.
        val started = shadowOf(from).nextStartedActivity
        assertEquals(WatchActivity::class.java.name, started.component?.className)

        // Both extras are put on the started intent before WatchActivity is built from it, so the
        // activity starts as though the server were unavailable.
        started.putExtra("serverUnavailableNotice", "服务器暂不可用，使用本机数据")
            .putExtra("com.zalvato.threeendapp.extra.WATCH_STARTUP_SERVER_UNAVAILABLE", true)
        val watch = Robolectric.buildActivity(WatchActivity::class.java, started).setup().get()
        // The offline flame host must hold exactly one child.
        assertEquals(1, watch.findViewById<ViewGroup>(R.id.watchOfflineFlameHost).childCount)
        assertEquals("服务器暂不可用，使用本机数据", watch.findViewById<TextView>(R.id.tvWatchStatus).text.toString())
        // Nobody is signed in, so the loading prompt says so before any timeout.
        assertEquals(View.VISIBLE, watch.findViewById<View>(R.id.watchLoadingPanel).visibility)
        assertEquals("账号未登录", watch.findViewById<TextView>(R.id.tvWatchLoading).text.toString())
    }

    @Test
    fun swipeAcrossTheFaceTurnsToTheGanzhiPageAndBack() {
        ShadowBuild.setModel("XTQ S100")
        val watch = Robolectric.buildActivity(WatchActivity::class.java).setup().get()
        val flipper = watch.findViewById<ViewFlipper>(R.id.watchFaceFlipper)
        // A swipe from 80% to 20% of the width moves the finger leftward and should show child 1.
        // The reverse swipe should return to child 0.
        swipe(watch, from = 0.8f, to = 0.2f)
        assertEquals(1, flipper.displayedChild)
        swipe(watch, from = 0.2f, to = 0.8f)
        assertEquals(0, flipper.displayedChild)
    }

    @Test
    fun fingerTapsReachTheMenuAndTheBellApart() {
        ShadowBuild.setModel("XTQ S100")
        val watch = Robolectric.buildActivity(WatchActivity::class.java).setup().get()
        tap(watch, watch.findViewById(R.id.btnWatchPanelMenu))
        assertEquals(View.VISIBLE, watch.findViewById<View>(R.id.watchSetupPage).visibility)
        // The menu tap opens the setup page but no dialog, which shows the menu and the bell get
        // separate taps.
        assertNull(ShadowDialog.getLatestDialog())
        // single throws unless exactly one TextView in the window reads "铃".
        tap(watch, ThreeEndTestHost.descendants(watch.window.decorView).single { it is TextView && it.text == "铃" })
        // Nobody is signed in, so the bell's dialog asks for a login.
        assertEquals("服务", shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).title)
    }

    /** A finger's tap at the centre of [view], through the window. */
    private fun tap(activity: Activity, view: View) {
        // getLocationInWindow writes the view's top-left corner in window coordinates into at[0]
        // and at[1].
        val at = IntArray(2).also(view::getLocationInWindow)
        val start = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { action ->
            val event = MotionEvent.obtain(start, start + 50L, action, at[0] + view.width / 2f, at[1] + view.height / 2f, 0)
            activity.window.decorView.dispatchTouchEvent(event)
        }
        // A View performs its click through a posted runnable after ACTION_UP, so the looper is
        // idled before the test checks the result.
        ThreeEndTestHost.idle()
    }

    /** A finger's horizontal swipe across the middle of the face, through the window. */
    private fun swipe(activity: Activity, from: Float, to: Float) {
        val decor = activity.window.decorView
        val y = decor.height / 2f
        val start = SystemClock.uptimeMillis()
        (0..5).forEach { step ->
            val action = when (step) { 0 -> MotionEvent.ACTION_DOWN; 5 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            // Six points from step 0 to 5, evenly spaced. With a width of 400, from 0.8 to 0.2, x
            // runs 320, 272, 224, 176, 128, 80.
            val x = decor.width * (from + (to - from) * step / 5)
            // Each step's event time is 10 ms after the last, so the gesture spans 50 ms from its
            // down time.
            decor.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 10L, action, x, y, 0))
        }
        ThreeEndTestHost.idle()
    }

    @Test
    fun energyTabOpensThePhoneScreenOnAPhone() {
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Without a model set, the default device is not taken for a watch.
        assertFalse(WatchActivity.shouldUse(from))
        ThreeEndNavigation.open(from, ThreeEndTopPage.ENERGY)
        assertEquals(AwakeFlame2Activity::class.java.name, shadowOf(from).nextStartedActivity.component?.className)
    }

    @Test
    fun watchIdentityComesFromTheDeviceMarkers() {
        // A marker in the first argument alone, or in the fourth alone, gives true. The four
        // values on the last line all give false.
        assertTrue(WatchActivity.isXtqWatchIdentity("S100", "", "", ""))
        assertTrue(WatchActivity.isXtqWatchIdentity("", "", "", "XTQ"))
        assertTrue(WatchActivity.isXtqWatchIdentity("儿童手表", "", "", ""))
        assertFalse(WatchActivity.isXtqWatchIdentity("Pixel 8", "shiba", "google", "Google"))
    }
}
