/*
 * Schedules and cancels reminder alarms through the port. register asks the policy for its slots
 * with both flags set and schedules each slot at its time from the window. clear cancels that same
 * slot set.
 */
package com.zalvato.threeendapp.core

class ThreeEndReminderRollingAlarmScheduler(
    private val port: ThreeEndReminderRollingAlarmPort,
) {
    /**
     * Always targets exactly the current and continuation guards. Any
     * scheduling failure cancels all slots before the failure is rethrown.
     */
    fun register(window: ThreeEndReminderRollingAlarmWindow) {
        val desired = ThreeEndReminderRollingAlarmPolicy.desired(
            hasCurrentBucket = true,
            continuationRequired = true,
        )
        try {
            // Each slot's time comes from a when with no else branch, so any new Slot value must
            // be mapped here before this compiles.
            desired.forEach { slot ->
                port.schedule(
                    slot,
                    when (slot) {
                        ThreeEndReminderRollingAlarmPolicy.Slot.CURRENT_DUE_BUCKET -> window.currentBucketAtMillis
                        ThreeEndReminderRollingAlarmPolicy.Slot.CONTINUATION_CHECKPOINT -> window.continuationAtMillis
                    },
                )
            }
        } catch (scheduleFailure: Throwable) {
            // Cancels every desired slot, including ones that were never scheduled, and attaches
            // each cancel failure as suppressed so the original error still surfaces.
            desired.forEach { slot ->
                try {
                    port.cancel(slot)
                } catch (cancelFailure: Throwable) {
                    scheduleFailure.addSuppressed(cancelFailure)
                }
            }
            throw scheduleFailure
        }
    }

    /**
     * Passes the same flag values as register, so it cancels the same slots.
     */
    fun clear() {
        ThreeEndReminderRollingAlarmPolicy.desired(
            hasCurrentBucket = true,
            continuationRequired = true,
        ).forEach(port::cancel)
    }
}
