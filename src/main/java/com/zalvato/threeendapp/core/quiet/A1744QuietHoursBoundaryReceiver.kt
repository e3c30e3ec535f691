/*
 * Handles the one-shot quiet-hours boundary alarm by calling A1744QuietHoursNotice.refresh, which
 * updates the notice and arms the next alarm.
 */
package com.zalvato.threeendapp.core.quiet

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * 一次性边界广播接收器。静音开始 / 结束边界各一发；收到后重算免打扰通知。
 */
class A1744QuietHoursBoundaryReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        A1744QuietHoursNotice.refresh(context)
    }
}
