/*
 * Keeps one pending watch arm item as JSON in shared preferences, sets one wake-up alarm for it,
 * and on each wake syncs the item to the bound watch and pushes the flame update.
 * onBucketRegistered stores a new item, disarming a superseded future one first, then schedules.
 * The alarm reaches the receiver, whose enqueueWake runs runWake on one worker thread under a
 * timed wake lock. runWake picks prewarm, disarm or nothing through ThreeEndWatchPolicy and
 * records the handled event, flame push time and failure count. schedule reads those same
 * preferences to choose the next alarm or cancel it.
 */
package com.zalvato.threeendapp.core.watch

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.util.Log

import com.zalvato.threeendapp.core.quiet.AwakeStrongReminderQuietHours

import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

object ThreeEndWatchPrearm {
    private const val PREFS = "three_end_watch_prearm_v1"
    private const val FLAME_FAILURES = "flame_push_failures"
    const val ACTION_WAKE = "com.zalvato.threeendapp.watch.action.PREARM_WAKE"
    const val WAKE_WORK_WAKELOCK_TIMEOUT_MS = 180_000L
    private const val REQUEST_CODE = 1_915_301
    /**
     * A single thread runs disarms, kicks and wakes one at a time, in the order they were
     * submitted. The daemon flag keeps this thread from holding the process open.
     */
    private val worker = Executors.newSingleThreadExecutor { r ->
        Thread(r, "net-watch-prearm").apply { isDaemon = true }
    }
    /**
     * True from the moment a wake is queued until it starts, so repeated alarms in that window are
     * dropped.
     */
    private val wakeQueued = AtomicBoolean(false)

    /**
     * When no watch is bound this does nothing: the item is not saved and no alarm is set.
     */
    fun onBucketRegistered(context: Context, item: ThreeEndWatchLink.ArmItem) {
        val app = context.applicationContext
        if (ThreeEndWatchLink.bound(app) == null) return
        pending(app)?.let { old ->
            if (old.eventKey != item.eventKey && old.armAtMillis > System.currentTimeMillis()) {
                worker.execute {
                    // Bound is checked again because the watch may be unbound by the time the
                    // worker runs.
                    val bound = ThreeEndWatchLink.bound(app) ?: return@execute
                    ThreeEndWatchLink.disarm(
                        app,
                        bound,
                        old.eventKey,
                        ThreeEndWatchLink.lastSentRevision(app),
                        old.effectEndMillis,
                    )
                }
            }
        }
        // The old item was read above, before this overwrite. The save happens on the caller's
        // thread, so it can land before the queued disarm runs.
        savePending(app, item)
        schedule(app)
    }

    /**
     * Runs a wake right away on the worker without a wake lock. If it throws, the alarm is still
     * rescheduled.
     */
    fun kick(context: Context) {
        val app = context.applicationContext
        worker.execute {
            runCatching { runWake(app) }.onFailure { e ->
                Log.w("NetWatch", "prearm_kick_error ${e::class.java.simpleName}")
                runCatching { schedule(app) }
            }
        }
    }

    /**
     * Returns false when a wake is already queued or the executor rejects the task.
     */
    fun enqueueWake(context: Context): Boolean {
        val app = context.applicationContext
        if (!wakeQueued.compareAndSet(false, true)) return false
        // If the wake lock can't be taken this is null, and the work still runs without it.
        val wakeLock = runCatching {
            val powerManager = app.getSystemService(Context.POWER_SERVICE) as PowerManager
            powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "threeend:watchPrearmWake")
                .apply {
                    setReferenceCounted(false)
                    // The 180000 ms timeout releases the lock after three minutes even if the run
                    // never finishes.
                    acquire(WAKE_WORK_WAKELOCK_TIMEOUT_MS)
                }
        }.getOrNull()
        return runCatching {
            worker.execute {
                // Cleared before running so a wake arriving during this run can queue again.
                wakeQueued.set(false)
                try {
                    runWake(app)
                } catch (e: Throwable) {
                    Log.w("NetWatch", "prearm_wake_error ${e::class.java.simpleName}")
                    runCatching { schedule(app) }
                } finally {
                    runCatching {
                        if (wakeLock?.isHeld == true) wakeLock.release()
                    }
                }
            }
            true
        }.getOrElse {
            wakeQueued.set(false)
            runCatching {
                if (wakeLock?.isHeld == true) wakeLock.release()
            }
            runCatching { schedule(app) }
            false
        }
    }

    /**
     * Returns null when nothing is stored or when any required key or number is missing or
     * malformed. A missing title or body becomes an empty string, and missing flags become false.
     */
    fun pending(context: Context): ThreeEndWatchLink.ArmItem? {
        val raw = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("pending", null) ?: return null
        return runCatching {
            val o = JSONObject(raw)
            ThreeEndWatchLink.ArmItem(
                eventKey = o.getString("eventKey"),
                armAtMillis = o.getLong("armAt"),
                targetAtMillis = o.getLong("targetAt"),
                effectEndMillis = o.getLong("effectEnd"),
                title = o.optString("title"),
                body = o.optString("body"),
                sound = o.optBoolean("sound"),
                vibration = o.optBoolean("vibration"),
            )
        }.getOrNull()
    }

    private fun savePending(context: Context, item: ThreeEndWatchLink.ArmItem) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("pending", JSONObject()
                .put("eventKey", item.eventKey)
                .put("armAt", item.armAtMillis)
                .put("targetAt", item.targetAtMillis)
                .put("effectEnd", item.effectEndMillis)
                .put("title", item.title)
                .put("body", item.body)
                .put("sound", item.sound)
                .put("vibration", item.vibration)
                .toString())
            .apply()
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The fixed request code and action make FLAG_UPDATE_CURRENT replace the single prearm alarm
     * instead of adding a second one.
     */
    fun schedule(context: Context) {
        val app = context.applicationContext
        val alarm = app.getSystemService(AlarmManager::class.java) ?: return
        val intent = PendingIntent.getBroadcast(
            app,
            REQUEST_CODE,
            Intent(app, ThreeEndWatchPrearmReceiver::class.java).setAction(ACTION_WAKE),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val now = System.currentTimeMillis()
        val next = ThreeEndWatchPolicy.nextWakeAt(
            nowMillis = now,
            pendingArmAtMillis = pending(app)?.armAtMillis,
            lastFlamePushAtMillis = prefs(app).getLong("flame_pushed_at", 0L),
            bound = ThreeEndWatchLink.bound(app) != null,
            watchRemindersOn = !WatchReminderSwitchState.watchRemindersOff(app),
            pendingHandled = pending(app)?.eventKey?.let {
                it == prefs(app).getString("handled_event", null)
            } ?: false,
            flamePushFailures = prefs(app).getInt(FLAME_FAILURES, 0),
        ) ?: run {
            alarm.cancel(intent)
            return
        }
        // Below API 31 exact alarms need no permission check.
        val canExact = Build.VERSION.SDK_INT < 31 || alarm.canScheduleExactAlarms()
        runCatching {
            if (canExact) alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, intent)
            else alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, intent)
        }.recoverCatching {
            alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, intent)
        }.onFailure { Log.w("NetWatch", "prearm_schedule_fail ${it::class.java.simpleName}") }
        if (!canExact) Log.w("NetWatch", "prearm_inexact no_exact_alarm_permission")
        Log.i("NetWatch", "prearm_scheduled inMs=${next - now}")
    }

    /**
     * Returns a summary string that is also logged. An unbound watch returns "unbound" early,
     * without rescheduling.
     */
    fun runWake(context: Context): String {
        val app = context.applicationContext
        val bound = ThreeEndWatchLink.bound(app) ?: return "unbound"
        val now = System.currentTimeMillis()
        val summary = mutableListOf<String>()
        if (WatchReminderSwitchState.watchRemindersOff(app)) {
            summary += "switch_refresh=${ThreeEndWatchLink.refreshSwitch(app, bound)}"
        }
        // An item whose effect window has already ended is treated as absent.
        val item = pending(app)?.takeIf { it.effectEndMillis > now }
        val reminderOn = !WatchReminderSwitchState.watchRemindersOff(app)
        val action = item?.let {
            ThreeEndWatchPolicy.prearmAction(
                nowMillis = now,
                armAtMillis = it.armAtMillis,
                effectEndMillis = it.effectEndMillis,
                watchRemindersOn = reminderOn,
                quietAtArm = AwakeStrongReminderQuietHours.isMuted(app, it.armAtMillis),
                hasSoundOrVibration = it.sound || it.vibration,
            )
        } ?: ThreeEndWatchPolicy.PrearmAction.NONE
        // The item is sent only while reminders are on and its arm time is still ahead. Otherwise
        // an empty list is sent.
        val batchItems = if (reminderOn && item != null && item.armAtMillis > now) listOf(item) else emptyList()
        val batch = ThreeEndWatchLink.syncBatch(app, bound, batchItems, now)
            .onFailure { summary += "batch_fail=${it.message}" }
        // Null when the batch sync failed. Below it also serves as the test of whether the watch
        // is reachable.
        val revision = batch.getOrNull()
        // The switch is read again after the refresh and sync, so a switch turned off in the
        // meantime suppresses the action.
        val effectiveReminderOn = !WatchReminderSwitchState.watchRemindersOff(app)
        if (!effectiveReminderOn && action == ThreeEndWatchPolicy.PrearmAction.PREWARM) {
            summary += "switch_off_skip_prewarm"
        }
        val effectiveAction = if (effectiveReminderOn) action else ThreeEndWatchPolicy.PrearmAction.NONE
        when (effectiveAction) {
            ThreeEndWatchPolicy.PrearmAction.PREWARM -> {
                if (revision != null && item != null) {
                    ThreeEndWatchLink.prewarm(app, bound, item, revision, now)
                        .onSuccess {
                            summary += "prewarm=$it"
                            // handled_event is written only on success, so schedule still sees the
                            // event as unhandled after a failed prewarm.
                            prefs(app).edit().putString("handled_event", item.eventKey).apply()
                        }
                        .onFailure { summary += "prewarm_fail=${it.message}" }
                }
            }
            ThreeEndWatchPolicy.PrearmAction.DISARM -> {
                if (item != null) {
                    // The disarm is attempted even when the batch failed and there is no revision.
                    ThreeEndWatchLink.disarm(
                        app,
                        bound,
                        item.eventKey,
                        revision.orEmpty(),
                        item.effectEndMillis,
                    ).onSuccess {
                        prefs(app).edit().putString("handled_event", item.eventKey).apply()
                    }
                    // Recorded whether or not the disarm succeeded.
                    summary += "disarm_quiet"
                }
            }
            ThreeEndWatchPolicy.PrearmAction.NONE -> Unit
        }
        val flameFailures = prefs(app).getInt(FLAME_FAILURES, 0)
        // A prewarm forces a flame push even when the backoff says it is not due.
        val flameDue = ThreeEndWatchPolicy.flamePushDue(
            now,
            prefs(app).getLong("flame_pushed_at", 0L),
            flameFailures,
        ) || effectiveAction == ThreeEndWatchPolicy.PrearmAction.PREWARM
        val watchReachable = revision != null
        // An unreachable watch counts as a failure and stamps the time, so the backoff grows. For
        // example, two earlier failures become 3, and the next retry waits
        // flamePushDelayMillis(3).
        if (ThreeEndWatchPolicy.flamePushSkippedForUnreachableWatch(flameDue, watchReachable)) {
            prefs(app).edit()
                .putLong("flame_pushed_at", now)
                .putInt(FLAME_FAILURES, flameFailures + 1)
                .apply()
            summary += "flame_skip_watch_unreachable#${flameFailures + 1} retry_in_ms=" +
                ThreeEndWatchPolicy.flamePushDelayMillis(flameFailures + 1)
        } else if (flameDue) {
            // Success resets the failure count to 0, and failure increments it, just like the
            // unreachable case.
            ThreeEndWatchLink.pushFlame(app, bound, now).fold(
                onSuccess = {
                    prefs(app).edit()
                        .putLong("flame_pushed_at", now)
                        .putInt(FLAME_FAILURES, 0)
                        .apply()
                    summary += "flame=$it"
                },
                onFailure = {
                    prefs(app).edit()
                        .putLong("flame_pushed_at", now)
                        .putInt(FLAME_FAILURES, flameFailures + 1)
                        .apply()
                    summary += "flame_fail#${flameFailures + 1}=${it.message} retry_in_ms=" +
                        ThreeEndWatchPolicy.flamePushDelayMillis(flameFailures + 1)
                },
            )
        }
        // Logs the policy's action, not effectiveAction, so a skip caused by the switch shows up
        // only in the summary.
        val result = "action=${action} ${summary.joinToString(" ")}"
        Log.i("NetWatch", "prearm_wake $result")
        // Reschedules after all preference writes, so the next alarm reflects this run's results.
        schedule(app)
        return result
    }
}
