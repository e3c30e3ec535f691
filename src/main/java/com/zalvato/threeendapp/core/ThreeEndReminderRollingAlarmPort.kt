/*
 * Schedules or cancels the alarm for each slot that the rolling alarm policy defines.
 */
package com.zalvato.threeendapp.core

interface ThreeEndReminderRollingAlarmPort {
    fun cancel(slot: ThreeEndReminderRollingAlarmPolicy.Slot)

    fun schedule(
        slot: ThreeEndReminderRollingAlarmPolicy.Slot,
        triggerAtMillis: Long,
    )
}
