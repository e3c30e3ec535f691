/*
 * Opens MyActivity under Robolectric, waits until a view tagged "threeEndTipHeart" is in its
 * window and clicks it, then checks that the newest AlertDialog holds exactly two ImageViews that
 * show a bitmap.
 */
package com.zalvato.threeendapp.tip

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import com.zalvato.threeendapp.ThreeEndTestHost
import com.zalvato.threeendapp.ThreeEndTestHost.await
import com.zalvato.threeendapp.ThreeEndTestHost.descendants
import com.zalvato.threeendapp.ui.MyActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ThreeEndTipHeartTest {
    @Before
    fun setUp() = ThreeEndTestHost.prepare()

    @Test
    fun heartOnMyPageOpensTheTipDialogWithItsTwoCards() {
        val my = Robolectric.buildActivity(MyActivity::class.java).setup().get()
        // findViewWithTag gives null while no view with that tag is in the tree. The lookup is
        // therefore handed to await with a label, instead of being called once right after setup.
        await("the heart") { my.window.decorView.findViewWithTag<View>("threeEndTipHeart") }.performClick()
        val dialog = requireNotNull(ShadowAlertDialog.getLatestAlertDialog())
        // An ImageView counts as a card only if its drawable is a BitmapDrawable with a non-null
        // bitmap. Empty ImageViews and ImageViews drawn by other drawable types are left out of
        // the count of 2.
        val cards = descendants(dialog.window!!.decorView).filterIsInstance<ImageView>()
            .filter { (it.drawable as? BitmapDrawable)?.bitmap != null }
        assertEquals(2, cards.size)
    }
}
