package com.zalvato.threeendapp.core.watch

import android.content.Context
import android.util.Log
import com.zalvato.threeendapp.core.ThreeEndEstablishedReminder
import java.time.OffsetDateTime

/** Phone-side decisions about handing a reminder over to a paired watch. */
object ThreeEndWatchDelivery {

    /** Convert the server-time reminders into a device-local wall clock and keep every active reminder
     * represented. Returns null when no reminder is still in effect. */
    fun armItem(
        userId: String,
        dueEpochMillis: Long,
        estimatedServerNow: OffsetDateTime,
        reminders: List<ThreeEndEstablishedReminder>,
        sound: Boolean,
        vibration: Boolean,
        localNowMillis: Long = System.currentTimeMillis(),
    ): ThreeEndWatchLink.ArmItem? {
        // Reminders whose effect has already ended on the server clock are dropped. List order is
        // kept, so the first active one supplies the title and the body.
        val activeReminders = reminders.filter { it.effectUntil.isAfter(estimatedServerNow) }
        val primary = activeReminders.firstOrNull() ?: return null
        // Map server times to local times with the measured offset.
        val offsetMillis = localNowMillis - estimatedServerNow.toInstant().toEpochMilli()
        val body = if (activeReminders.size == 1) {
            primary.body
        } else {
            // Only the first body is sent, with a count of reminders due at the same moment.
            "${primary.body}（同刻${activeReminders.size}项）"
        }
        // All three times shift by the same offset. If the server clock runs 1,000 ms ahead of the
        // local clock, the offset is -1,000 and every time moves 1,000 ms earlier. targetAt and
        // effectUntil take the latest value among the active reminders.
        return ThreeEndWatchLink.ArmItem(
            eventKey = ThreeEndWatchPolicy.eventKey(userId, dueEpochMillis),
            armAtMillis = dueEpochMillis + offsetMillis,
            targetAtMillis = activeReminders.maxOf { it.targetAt.toInstant().toEpochMilli() } + offsetMillis,
            effectEndMillis = activeReminders.maxOf { it.effectUntil.toInstant().toEpochMilli() } + offsetMillis,
            title = primary.title,
            body = body,
            sound = sound,
            vibration = vibration,
        )
    }

    /** Passes a registered bucket on to the watch prearm; failures are only logged. */
    fun onBucketRegistered(context: Context, item: ThreeEndWatchLink.ArmItem?) {
        if (item == null) return
        // A prearm failure must not break bucket registration. Only the exception class name is
        // logged.
        runCatching { ThreeEndWatchPrearm.onBucketRegistered(context, item) }.onFailure {
            Log.w("NetWatch", "bucket_hook_fail ${it.javaClass.simpleName}")
        }
    }

    /**
     * Asks the bound watch whether it takes over this delivery and returns true only when the phone
     * should stay silent. An unreachable watch keeps the phone ringing; with the watch reminder switch
     * off the phone rings and the prearm is kicked.
     */
    fun watchTookOver(
        context: Context,
        item: ThreeEndWatchLink.ArmItem?,
        onTakenOver: (WatchReminderHandoffContract.Response) -> Unit = {},
    ): Boolean {
        if (item == null) return false
        val appContext = context.applicationContext
        // Without a bound watch the phone always rings.
        val pairedDeviceAddress = ThreeEndWatchLink.bound(appContext) ?: return false
        val localReminderEnabled = !WatchReminderSwitchState.watchRemindersOff(appContext)
        if (
            !ThreeEndWatchPolicy.shouldQueryAtDelivery(
                bound = true,
                watchRemindersOn = localReminderEnabled,
                hasSoundOrVibration = item.sound || item.vibration,
            )
        ) {
            val reason = if (!localReminderEnabled) "watch_switch_off" else "no_sound_vibration"
            // Only the last 16 characters of the event key are logged.
            Log.i("NetWatch", "delivery_phone event=${item.eventKey.takeLast(16)} reason=$reason")
            // The prearm is kicked only when the switch is off, not when the item simply asks for
            // no sound or vibration.
            if (!localReminderEnabled) ThreeEndWatchPrearm.kick(appContext)
            return false
        }
        // Any exception is treated like no reply, so the decision is null.
        val decision = runCatching { ThreeEndWatchLink.queryAtDelivery(appContext, pairedDeviceAddress, item) }.getOrNull()
        val suppressPhone = ThreeEndWatchPolicy.phoneStaysSilent(decision?.decision, decision != null)
        Log.i(
            "NetWatch",
            "delivery_decision event=${item.eventKey.takeLast(16)} " +
                "watch=${decision?.decision ?: "unreachable"} " +
                "phone=${if (suppressPhone) "silent" else "fallback_ring"}",
        )
        // The callback runs only when the phone stays silent and the watch replied. A callback
        // failure never changes the returned result.
        if (suppressPhone && decision != null) runCatching { onTakenOver(decision) }
        return suppressPhone
    }
}
