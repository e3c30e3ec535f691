/*
 * Resumes alarms from a committed index by looking up the current bucket for the expected user and
 * application.
 */
package com.zalvato.threeendapp.core

import android.content.Context

internal class ThreeEndEstablishedReminderRuntimeResumeCommittedIndex(
    private val context: Context,
    private val expectedUserId: String,
    private val expectedApplicationId: String,
) : () -> ThreeEndReminderRegistrationOutcome? {
    override fun invoke(): ThreeEndReminderRegistrationOutcome? {
        // A missing binding throws IllegalStateException.
        val binding = ThreeEndSessionStore(context).authorityBinding()
            ?: throw IllegalStateException("established_reminder_authority_binding_required")
        // This require has no message, so a mismatch throws IllegalArgumentException with the
        // default text.
        require(binding.userId == expectedUserId)
        val index = ThreeEndReminderEventIndex(context)
        val origin = binding.origin
        val currentBootCount = ThreeEndEstablishedReminderRuntime.currentBootCount(context)
        val activeBucket = index.currentBucket(
            origin,
            expectedUserId,
            expectedApplicationId,
            currentBootCount,
        )
        // The existing bucket alarm is cancelled whether or not a current bucket was found. With
        // no bucket, no bucket alarm is left scheduled.
        ThreeEndEstablishedReminderRuntime.cancelBucketAlarm(context)
        // Returns null when there is no current bucket; otherwise the outcome of advancing the
        // cursor and registering.
        return activeBucket?.key?.let { currentBucket ->
            ThreeEndEstablishedReminderRuntime.advanceCursorAndRegister(
                context,
                currentBucket,
                true,
            )
        }
    }
}
