/*
 * Sends two broadcast actions to ThreeEndReminderWatch: the stop action turns the watch off, and
 * the watchdog action passes a goAsync result to contactOnce. Other actions are ignored.
 */
package com.zalvato.threeendapp.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The keep-alive duty's "关闭值守" action and its watchdog alarm. */
class ThreeEndReminderWatchReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ThreeEndReminderWatch.ACTION_STOP -> ThreeEndReminderWatch.setEnabled(context, false)
            ThreeEndReminderWatch.ACTION_WATCHDOG -> ThreeEndReminderWatch.contactOnce(context, goAsync())
        }
    }
}
