/*
 * Turns boot, app-update and prearm alarm broadcasts into calls on ThreeEndWatchPrearm: the first
 * two set the alarm again, the last queues a wake.
 */
package com.zalvato.threeendapp.core.watch

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ThreeEndWatchPrearmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            android.content.Intent.ACTION_MY_PACKAGE_REPLACED,
            -> runCatching { ThreeEndWatchPrearm.schedule(app) }
            "com.zalvato.threeendapp.watch.action.PREARM_WAKE" -> ThreeEndWatchPrearm.enqueueWake(app)
        }
    }
}
