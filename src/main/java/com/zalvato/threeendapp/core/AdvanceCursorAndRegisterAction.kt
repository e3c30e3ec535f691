/*
 * Advances the event index past a completed bucket and registers the alarm for the next bucket,
 * returning the registration outcome. The value from currentBootCount is read once and passed to
 * every index call, so the lookup, the advance and the completion outcome all use the same value.
 */
package com.zalvato.threeendapp.core

import android.content.Context

internal class AdvanceCursorAndRegisterAction(
    private val context: Context,
    private val expectedKey: ThreeEndReminderEventIndex.BucketKey,
    private val registerUnchanged: Boolean
) : () -> ThreeEndReminderRegistrationOutcome {
    override fun invoke(): ThreeEndReminderRegistrationOutcome {
        val uptime = ThreeEndEstablishedReminderRuntime.currentBootCount(context)
        val index = ThreeEndReminderEventIndex(context)
        // Without a current bucket, fall back to registering whatever bucket is active now.
        val currentCursor = index.lookupCurrentBucket(expectedKey, uptime)
            ?: return runCatching { ThreeEndEstablishedReminderRuntime.registerCurrentActiveBucket(context) }
                .getOrDefault(ThreeEndReminderRegistrationOutcome.OS_FAILURE)

        val bucketTerminal = ThreeEndEstablishedReminderLedger(context)
            .bucketAllTerminal(expectedKey)
        val nextCursor = index.advanceBucketCompleted(expectedKey, uptime, bucketTerminal)
        // When the advance leaves the cursor on the same bucket and registerUnchanged is false,
        // the existing alarm is kept and REGISTERED is returned. A null nextCursor never matches
        // here, so it always goes on to cancel the alarm.
        if (!registerUnchanged && nextCursor?.key == currentCursor.key) {
            return ThreeEndReminderRegistrationOutcome.REGISTERED
        }
        // The old alarm is cancelled before any new registration, so a finished bucket keeps no
        // alarm when there is no next cursor.
        ThreeEndEstablishedReminderRuntime.cancelBucketAlarm(context)
        // With no next cursor, or a null outcome from registerBucket, control falls through to the
        // completion outcome that the index computes.
        nextCursor?.let {
            ThreeEndEstablishedReminderRuntime.registerBucket(context, it)?.let { outcome -> return outcome }
        }
        return index.completionOutcomeAfterAdvance(expectedKey, uptime)
    }
}
