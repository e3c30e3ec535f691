/*
 * Wraps a window callback and decides on each ACTION_DOWN whether the gesture should hide the
 * keyboard or be swallowed. That decision holds for the whole gesture until ACTION_UP or
 * ACTION_CANCEL resets both flags.
 */
package com.zalvato.threeendapp.ui.feedback

import android.view.MotionEvent
import android.view.View
import android.view.Window

/**
 * 包装窗口回调：键盘显示时点击输入框以外处收起键盘；落在弹窗窗口以外的触摸被吞掉，不关闭弹窗。
 */
internal class ThreeEndFeedbackDialogHideKeyboardOnOutsideTap1(
    private val original: Window.Callback,
    private val keyboardShown: () -> Boolean,
    private val input: View,
    private val window: Window,
    private val hide: () -> Unit
) : Window.Callback by original {
    private var hideOnUp = false
    private var swallow = false

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            with(ThreeEndFeedbackDialog) {
                // Hiding is armed only while the keyboard is shown and the press misses the input,
                // so touches inside the input keep editing.
                hideOnUp = keyboardShown() && !input.hideKeyboardOnOutsideTapHit(event)
                // Swallowing implies hideOnUp and applies only to presses outside the decor view.
                swallow = hideOnUp && !window.decorView.hideKeyboardOnOutsideTapHit(event)
            }
        }
        // Swallowed events never reach the original callback, so its outside-touch handling does
        // not run.
        val consumed = if (swallow) true else original.dispatchTouchEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            // A cancelled gesture clears the flags without hiding.
            if (hideOnUp && event.actionMasked == MotionEvent.ACTION_UP) hide()
            hideOnUp = false
            swallow = false
        }
        return consumed
    }
}
