/*
 * Enqueues a "triggered" execution receipt for each stop request in a presentation whose reminder
 * is currently inside its alarm window. The presentation must still match the request and index,
 * its generation must validate, and its package slot hash must be unchanged. The receipts are
 * timed by the exact bucket's estimated server time.
 */
package com.zalvato.threeendapp.core

import android.content.Context

internal class ThreeEndEstablishedReminderRuntimeRecordTriggeredEffect(
    private val context: Context,
    private val request: ThreeEndReminderStopRequest,
) : () -> Unit {
    override fun invoke() {
        val presentation = ThreeEndReminderActivePresentationStore(context)
            .read(request.presentationId, request.presentationHash)
            ?: return
        if (!ThreeEndEstablishedReminderRuntime.presentationMatchesRequestAndIndex(context, request, presentation) ||
            !ThreeEndReminderEventIndex(context)
                .validatesPresentationGeneration(presentation) ||
            ThreeEndReminderSeriesStore(context)
                .slotHash(presentation.authority.packageSlot) != presentation.authority.packageHash) {
            return
        }
        // The bucket is looked up once and shared by every stop request of the presentation.
        val bucket = ThreeEndReminderEventIndex(context).lookupExactBucket(
            request.bucketKey,
            ThreeEndEstablishedReminderRuntime.currentBootCount(context),
        ) ?: return
        val ledger = ThreeEndEstablishedReminderLedger(context)
        // A stop request whose event is absent from the bucket is skipped, not treated as an
        // error.
        for (stop in presentation.requests) {
            val reminder = bucket.reminders
                .firstOrNull { it.eventId == stop.eventId }
                ?: continue
            // The window is alarmAt inclusive to targetAt exclusive, so for 9:00 and 9:05 a server
            // time of 9:02 passes while 8:59 and 9:05 do not. The ledger entry is keyed by an
            // identity built from the authority origin and the reminder.
            if (stop.packageId != reminder.packageId ||
                bucket.estimatedServerNow.isBefore(reminder.alarmAt) ||
                !bucket.estimatedServerNow.isBefore(reminder.targetAt) ||
                ledger.deliveryEntry(
                    stop.bucketKey,
                    ThreeEndEstablishedReminderRuntime.identity(stop.bucketKey.authorityOrigin, reminder),
                    stop.deliveryToken,
                ) == null
            ) continue
            // A failed enqueue is swallowed, so the remaining stop requests are still processed.
            runCatching {
                ThreeEndReminderExecutionReceiptDispatcher.enqueueObserved(
                    context,
                    stop,
                    "triggered",
                    bucket.estimatedServerNow,
                )
            }
        }
    }
}
