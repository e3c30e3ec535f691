/*
 * Runs as a self-rescheduling poll that lives as long as the dialog is showing. Each run calls
 * kick only when the foreground hook returns true, then reposts itself 2500 ms later. It stops for
 * good after the first run that finds the dialog hidden.
 */
package com.zalvato.threeendapp.ui.feedback

import android.app.AlertDialog
import android.content.Context
import android.os.Handler

import com.zalvato.threeendapp.core.ThreeEndFeedback

/** showMain 的打开期实时轮询：对话框显示期间每 2.5 秒一次，处于前台时触发 kick。 */
class ShowMainLivePoll internal constructor(
    private val dialog: AlertDialog,
    private val context: Context,
    private val handler: Handler
) : Runnable {
    override fun run() { if (!dialog.isShowing) return
        // If kick is null, nothing runs. The next poll is still scheduled while in the background.
        if (ThreeEndFeedback.Hooks.foreground.invoke()) ThreeEndFeedback.Hooks.kick?.invoke(context) { }
        handler.postDelayed(this, 2500L)
    }
}
