/*
 * Cancels the single notification with the fixed id 4733460, the same id ClearAllAction cancels,
 * and does nothing when NotificationManager is unavailable.
 */
package com.zalvato.threeendapp.core

import android.app.NotificationManager
import android.content.Context

internal class CancelSummaryNotificationAction(
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        context.getSystemService(NotificationManager::class.java)?.cancel(4733460)
    }
}
