/*
 * Removes every notification the app has posted, and does nothing when the NotificationManager
 * service is unavailable.
 */
package com.zalvato.threeendapp.core

import android.app.NotificationManager
import android.content.Context

internal class CancelAllNotificationsAction(
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        context.getSystemService(NotificationManager::class.java)?.cancelAll()
    }
}
