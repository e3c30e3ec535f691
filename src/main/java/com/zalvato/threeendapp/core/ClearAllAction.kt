/*
 * Tears down all reminder state in a fixed order. It stops the alert service, cancels the fixed-id
 * notification and each revoked presentation's notification, empties the ledger, revokes the event
 * index and cancels the bucket alarm. Any exception ends the sequence at once, with no per-step
 * isolation.
 */
package com.zalvato.threeendapp.core

import android.app.NotificationManager
import android.content.Context

internal class ClearAllAction(
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        ThreeEndA1AlertService.stop(context)
        context.getSystemService(NotificationManager::class.java)
            ?.cancel(4733460)
        ThreeEndReminderActivePresentationStore(context).revokeAll().forEach { id ->
            context.getSystemService(NotificationManager::class.java)
                ?.cancel(ThreeEndEstablishedReminderRuntime.notificationId(id))
        }
        val entries = ThreeEndEstablishedReminderLedger(context).clearAll()
        if (!ThreeEndReminderEventIndex(context).revoke()) error("reminder_event_index_revoke_failed")
        ThreeEndEstablishedReminderRuntime.cancelBucketAlarm(context)
        // The entries returned by clearAll are handled only after the index and the alarm are
        // gone. Each entry gets both its pending cancellation and its notification cancel.
        entries.forEach { entry ->
            ThreeEndEstablishedReminderRuntime.cancelPending(context, entry)
            context.getSystemService(NotificationManager::class.java)
                ?.cancel(ThreeEndEstablishedReminderRuntime.notificationId(entry.identity))
        }
    }
}
