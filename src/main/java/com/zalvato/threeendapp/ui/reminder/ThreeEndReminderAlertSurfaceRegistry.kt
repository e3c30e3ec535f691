package com.zalvato.threeendapp.ui.reminder

import android.app.Activity
import java.lang.ref.WeakReference

/** Alert screens currently shown, by presentation id, so a terminal presentation can close its own. */
object ThreeEndReminderAlertSurfaceRegistry {
    private val attached = mutableMapOf<String, WeakReference<Activity>>()

    @Synchronized
    fun attach(presentationId: String, activity: Activity) {
        attached[presentationId] = WeakReference(activity)
    }

    @Synchronized
    fun detach(presentationId: String, activity: Activity) {
        if (attached[presentationId]?.get() === activity) attached.remove(presentationId)
    }

    @Synchronized
    fun isAttached(presentationId: String): Boolean {
        val activity = attached[presentationId]?.get()
        return activity != null && !activity.isFinishing
    }

    fun close(presentationId: String) {
        val activity = synchronized(this) { attached.remove(presentationId)?.get() } ?: return
        activity.runOnUiThread { activity.finish() }
    }
}
