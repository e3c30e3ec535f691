/*
 * Routes three cleanup steps for an alert presentation to the alert service, the system
 * notification manager and the activity registry.
 */
package com.zalvato.threeendapp.core

import android.app.NotificationManager
import android.content.Context
import com.zalvato.threeendapp.ui.reminder.ThreeEndReminderAlertSurfaceRegistry

/** Adapts the Android Service, NotificationManager and Activity registry to one cleanup port. */
internal class ThreeEndReminderAndroidSurfacePort(private val context: Context) : ThreeEndReminderSurfacePort {
    override fun stopService(presentationId: String?) {
        // A null id calls the service's stop overload that takes no presentation id.
        if (presentationId == null) {
            ThreeEndA1AlertService.stop(context)
        } else {
            ThreeEndA1AlertService.stop(context, presentationId)
        }
    }

    override fun cancelNotification(presentationId: String) {
        // The notification id is derived from the presentation id. If the manager is unavailable,
        // nothing happens.
        context.getSystemService(NotificationManager::class.java)
            ?.cancel(ThreeEndEstablishedReminderRuntime.notificationId(presentationId))
    }

    override fun closeActivity(presentationId: String) {
        ThreeEndReminderAlertSurfaceRegistry.close(presentationId)
    }
}
