/*
 * Adapts the rolling alarm policy's two slots to AlarmManager, and each slot owns its own
 * PendingIntent. The due bucket uses an alarm clock, while the continuation checkpoint uses an
 * exact wake-up alarm, so cancelling one slot leaves the other in place.
 */
package com.zalvato.threeendapp.core

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context

internal class ThreeEndEstablishedReminderRuntimeRegisterBucket(
    private val alarmManager: AlarmManager,
    private val context: Context,
    private val pending: PendingIntent,
    private val continuation: PendingIntent,
) : ThreeEndReminderRollingAlarmPort {
    override fun schedule(slot: ThreeEndReminderRollingAlarmPolicy.Slot, triggerAtMillis: Long) {
        when (slot) {
            // An alarm clock is shown to the user, and its info carries the notification's show
            // intent while the bucket's pending intent is what fires.
            ThreeEndReminderRollingAlarmPolicy.Slot.CURRENT_DUE_BUCKET -> alarmManager
                .setAlarmClock(
                    AlarmManager.AlarmClockInfo(
                        triggerAtMillis,
                        ThreeEndReminderNotification.alarmClockPendingIntent(context),
                    ),
                    pending,
                )

            // triggerAtMillis is read as wall-clock epoch milliseconds under RTC_WAKEUP, and the
            // alarm may fire during idle.
            ThreeEndReminderRollingAlarmPolicy.Slot.CONTINUATION_CHECKPOINT -> alarmManager
                .setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, continuation)
        }
    }

    /**
     * Cancelling matches on the slot's PendingIntent, so only that slot's alarm is removed.
     */
    override fun cancel(slot: ThreeEndReminderRollingAlarmPolicy.Slot) {
        when (slot) {
            ThreeEndReminderRollingAlarmPolicy.Slot.CURRENT_DUE_BUCKET ->
                alarmManager.cancel(pending)

            ThreeEndReminderRollingAlarmPolicy.Slot.CONTINUATION_CHECKPOINT ->
                alarmManager.cancel(continuation)
        }
    }
}
