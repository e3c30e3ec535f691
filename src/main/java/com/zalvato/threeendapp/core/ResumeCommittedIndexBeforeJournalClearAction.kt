/*
 * Resumes a reminder activation from the committed event index, after checking that the stored
 * package slot still hashes to the recorded value. The lookup uses the record, the current boot
 * count and the ledger's terminal identities, and a matching bucket is re-registered through the
 * runtime. Otherwise the index's completion outcome is returned.
 */
package com.zalvato.threeendapp.core

import android.content.Context

internal class ResumeCommittedIndexBeforeJournalClearAction(
    private val context: Context,
    private val record: ThreeEndReminderActivationRecord,
) : () -> ThreeEndReminderRegistrationOutcome {
    override fun invoke(): ThreeEndReminderRegistrationOutcome {
        // A mismatch throws IllegalArgumentException before the index is read.
        require(ThreeEndReminderSeriesStore(context).slotHash(record.newPackageSlot) == record.newPackageHash) {
            "reminder_activation_committed_package_slot_invalid"
        }
        val index = ThreeEndReminderEventIndex(context)
        val terminal = ThreeEndEstablishedReminderLedger(context).terminalIdentities()
        val match = index.committedBucketForActivation(
            record = record,
            bootCount = ThreeEndEstablishedReminderRuntime.currentBootCount(context),
            settledOwnerKeys = terminal,
        )
        return if (match != null) {
            ThreeEndEstablishedReminderRuntime.registerRestoredBucket(context, match)
        } else {
            index.committedCompletionOutcome(record, terminal).also {
                // Only these two outcomes also cancel the bucket alarm.
                if (it == ThreeEndReminderRegistrationOutcome.EMPTY_INDEX ||
                    it == ThreeEndReminderRegistrationOutcome.ALL_TERMINAL
                ) {
                    ThreeEndEstablishedReminderRuntime.cancelBucketAlarm(context)
                }
            }
        }
    }
}
