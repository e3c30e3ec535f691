/*
 * Watch face settings: fixed answers for sound, the handoff indicator and the bell inset, plus a
 * prewarning label that starts at its default text and is rebuilt from a lead-minute count.
 */
package com.zalvato.threeendapp.ui.watchface.offlineflame

import android.content.Context
import com.zalvato.threeendapp.ui.flame2.AwakeFlame2DataBridge

object WatchSettings {
    fun soundEnabled(context: Context): Boolean = true
    const val ORIGINAL_PREWARNING_LABEL = "前置10分钟/刻铃"

    /**
     * Volatile, so a label set on one thread is seen by readers on other threads.
     */
    @Volatile
    private var prewarningLabelText = ORIGINAL_PREWARNING_LABEL

    fun watchHandoffIndicatorVisible(): Boolean = false
    fun bellRightInsetDp(): Float = 30f
    fun prewarningLabel(): String = prewarningLabelText

    fun updatePrewarningLeadMinutes(minutes: Int) {
        prewarningLabelText = AwakeFlame2DataBridge.displaySelectionLabel(minutes) + "/刻铃"
    }
}
