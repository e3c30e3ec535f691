/*
 * Cancels the notification for one ledger entry, mapping its identity to an id through
 * notificationId, the same mapping ClearAllAction uses.
 */
package com.zalvato.threeendapp.core

import android.app.NotificationManager
import android.content.Context

internal class CancelEntryNotificationAction(
    private val context: Context,
    private val entry: ThreeEndEstablishedReminderLedger.Entry
) : () -> Unit {
    override fun invoke() {
        context.getSystemService(NotificationManager::class.java)
            ?.cancel(ThreeEndEstablishedReminderRuntime.notificationId(entry.identity))
    }
}
