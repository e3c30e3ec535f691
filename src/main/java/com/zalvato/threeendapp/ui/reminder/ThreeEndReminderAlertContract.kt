package com.zalvato.threeendapp.ui.reminder

import android.content.Context
import android.content.Intent
import com.zalvato.threeendapp.core.ThreeEndReminderStopContract
import com.zalvato.threeendapp.core.ThreeEndReminderStopRequest

/** The intent that opens the reminder alert screen for one presentation. */
object ThreeEndReminderAlertContract {
    const val EXTRA_TITLE = "reminderAlertTitle"
    const val EXTRA_BODY = "reminderAlertBody"
    const val EXTRA_SCREEN_WAKE = "reminderAlertScreenWake"
    const val EXTRA_NOTIFICATION = "reminderAlertNotification"
    const val EXTRA_NOTIFICATION_ID = "reminderAlertNotificationId"

    fun displayIntent(
        context: Context,
        stopRequest: ThreeEndReminderStopRequest,
        title: String,
        body: String,
        screenWake: Boolean,
        notification: Boolean,
        notificationId: Int,
    ): Intent = Intent(context, ThreeEndReminderAlertActivity::class.java)
        .putExtra(EXTRA_TITLE, title)
        .putExtra(EXTRA_BODY, body)
        .putExtra(EXTRA_SCREEN_WAKE, screenWake)
        .putExtra(EXTRA_NOTIFICATION, notification)
        .putExtra(EXTRA_NOTIFICATION_ID, notificationId)
        .also { ThreeEndReminderStopContract.put(it, stopRequest) }
}
