/*
 * Root frame of a dialog that closes the dialog on a rightward swipe. DOWN records the start
 * point, and UP dismisses when dx reaches swipeThreshold and is more than 1.3 times the vertical
 * movement.
 */
package com.zalvato.threeendapp.ui.tip

import android.app.Activity
import android.app.Dialog
import android.view.MotionEvent
import android.widget.FrameLayout

class WatchTipRootLayout(
    activity: Activity,
    private val swipeThreshold: Float,
    private val dialog: Dialog,
) : FrameLayout(activity) {
    private var downX = 0f
    private var downY = 0f

    // Dispatch-level capture sees the gesture before child views consume it.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
            }
            MotionEvent.ACTION_UP -> {
                val dx = ev.x - downX
                val dy = ev.y - downY
                if (dx >= swipeThreshold && Math.abs(dx) > Math.abs(dy) * 1.3f) {
                    dialog.dismiss()
                    // Returning true keeps the UP from reaching the children, so no child click
                    // fires from the swipe.
                    return true
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }
}
