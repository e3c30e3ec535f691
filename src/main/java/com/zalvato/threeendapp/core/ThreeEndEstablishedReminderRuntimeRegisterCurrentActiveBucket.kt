/*
 * Re-registers the alarm for whichever index bucket is current, using the session binding and the
 * index's active transaction.
 */
package com.zalvato.threeendapp.core

import android.content.Context

internal class ThreeEndEstablishedReminderRuntimeRegisterCurrentActiveBucket(
    private val context: Context,
) : () -> ThreeEndReminderRegistrationOutcome {
    override fun invoke(): ThreeEndReminderRegistrationOutcome {
        val binding = ThreeEndSessionStore(context).authorityBinding()
            ?: return ThreeEndReminderRegistrationOutcome.NO_BINDING
        // Both a missing session binding and a missing active index transaction report NO_BINDING.
        // The application id comes from the index transaction, not from the session.
        val indexTransaction = ThreeEndReminderEventIndex(context).activeTransactionBinding()
            ?: return ThreeEndReminderRegistrationOutcome.NO_BINDING
        val bucket = ThreeEndReminderEventIndex(context).currentBucket(
            binding.origin,
            binding.userId,
            indexTransaction.applicationId,
            ThreeEndEstablishedReminderRuntime.currentBootCount(context),
        ) ?: return ThreeEndReminderRegistrationOutcome.NO_FUTURE_BUCKET
        // Only a found bucket reaches registration; none gives NO_FUTURE_BUCKET.
        return ThreeEndEstablishedReminderRuntime.registerRestoredBucket(context, bucket)
    }
}
