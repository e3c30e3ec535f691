package com.zalvato.threeendapp.core

import android.app.NotificationManager
import android.content.Context

internal class CancelPendingAndRetainTerminalAction(
    private val context: Context
) : () -> Nothing? {
    override fun invoke(): Nothing? {
        var failure: Throwable? = null
        // Runs one cleanup step; the first failure is kept and later ones are suppressed into it.
        fun step(block: () -> Unit) { runCatching(block).onFailure { failure?.addSuppressed(it) ?: run { failure = it } } }
        step(StopAlertServiceAction(context))
        step(CancelSummaryNotificationAction(context))
        // These calls run inside the try block, so a failure here, an unreadable ledger among them,
        // still reaches the fallback and the final service stop.
        try {
            val presentationStore = ThreeEndReminderActivePresentationStore(context)
            for (presentationId in presentationStore.revokeAll()) {
                context.getSystemService(NotificationManager::class.java)
                    ?.cancel(ThreeEndEstablishedReminderRuntime.notificationId(presentationId))
            }
            val clearedEntries = ThreeEndEstablishedReminderLedger(context).removeNonTerminalAndRetainTerminal()
            if (!ThreeEndReminderEventIndex(context).revoke()) error("reminder_event_index_revoke_failed")
            ThreeEndEstablishedReminderRuntime.cancelBucketAlarm(context)
            for (entry in clearedEntries) {
                step(CancelPendingEntryAction(context, entry))
                step(CancelEntryNotificationAction(context, entry))
                step(StopEntryAlertAction(context, entry))
            }
        } catch (error: Throwable) {
            // An unreadable ledger becomes the main thrown failure, and earlier step failures are
            // attached to it as suppressed.
            if (error.message == "established_reminder_ledger_unreadable") {
                // Entries can't be read individually, so clear every notification instead.
                step(CancelAllNotificationsAction(context))
                failure?.let { error.addSuppressed(it) }
                failure = error
            } else {
                failure?.addSuppressed(error) ?: run { failure = error }
            }
        } finally {
            // Runs even after a failure, so the service stop is always the last step
            // attempted.
            step(StopAlertServiceCleanupAction(context))
        }
        // The first recorded failure is thrown only after every step has been tried.
        failure?.let { throw it }
        return null
    }
}
