package com.zalvato.threeendapp.core

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import com.zalvato.threeendapp.core.quiet.A1744QuietHoursNotice
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.JvmStatic

object ThreeEndReminderWatch {
    const val ACTION_STOP = "com.zalvato.threeendapp.action.REMINDER_WATCH_OFF"
    const val KEY_ENABLED = "enabled"

    // Broadcast action of the wake/watchdog alarm.
    const val ACTION_WATCHDOG = "com.zalvato.threeendapp.action.REMINDER_WATCH_WATCHDOG"

    const val PREFS = "three_end_reminder_watch_v1"
    const val CHANNEL = "three_end_reminder_watch_v2"
    const val NOTIFICATION_ID = 20823
    const val INTERVAL_MS = 30_000L
    /**
     * 15 × 60 × 1000 = 900_000 ms.
     */
    const val WATCHDOG_INTERVAL_MS = 15 * 60 * 1000L
    const val TITLE_WATCHING = "483 值守中"

    @JvmStatic
    fun isEnabled(context: Context): Boolean =
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_ENABLED, true)

    @JvmStatic
    fun setEnabled(context: Context, enabled: Boolean) {
        // The write is synchronous, so the flag is on disk before ensure or stop reads it.
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_ENABLED, enabled).commit()
        if (enabled) ensure(context) else stop(context)
    }

    internal fun hasValidSession(context: Context): Boolean {
        val appContext = context.applicationContext
        val session = ThreeEndSessionStore(appContext).load() ?: return false
        return !session.isExpired()
    }

    /**
     * Starts the keep-alive for the configured cadence: a wake alarm for timed-wake
     * intervals, otherwise the foreground service backed by the watchdog alarm.
     * Disabled or without a valid session, the watchdog is cancelled instead.
     */
    @JvmStatic
    fun ensure(context: Context) {
        val appContext = context.applicationContext
        runCatching {
            // A missing key counts as enabled, so a watch that was never configured still starts
            // once a valid session exists.
            if (!isEnabled(appContext) || !hasValidSession(appContext)) {
                cancelWatchdog(appContext)
                return
            }
            val intervalSec = ThreeEndContactInterval.current(appContext)
            if (ThreeEndContactInterval.modeFor(intervalSec) ==
                ThreeEndContactInterval.Mode.TIMED_WAKE
            ) {
                // Timed wake: no resident service; the wake alarm fires at the configured interval.
                runCatching { appContext.stopService(Intent(appContext, ThreeEndReminderWatchService::class.java)) }
                runCatching { A1744QuietHoursNotice.refreshWithoutResident(appContext) }
                // For example, a 300 s interval gives a 300_000 ms delay. The 1000L factor keeps
                // the product a Long.
                armWakeAlarm(appContext, intervalSec * 1000L)
                return
            }
            // Resident cadence: run the foreground service, with the watchdog alarm as a backstop.
            armWatchdog(appContext)
            val intent = Intent(appContext, ThreeEndReminderWatchService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Any exception from starting the service is caught by the runCatching around this
                // block. The watchdog armed above will retry.
                appContext.startForegroundService(intent)
            } else {
                appContext.startService(intent)
            }
        }
    }

    @JvmStatic
    fun stop(context: Context) {
        val appContext = context.applicationContext
        cancelWatchdog(appContext)
        runCatching {
            appContext.stopService(Intent(appContext, ThreeEndReminderWatchService::class.java))
        }
        // Refresh the 1744 quiet notice now that no resident service runs.
        runCatching { A1744QuietHoursNotice.refreshWithoutResident(appContext) }
    }

    /** Title for the keep-alive notice, from the persisted quiet state. */
    @JvmStatic
    fun residentTitle(context: Context): String =
        residentTitleFor(runCatching { A1744QuietHoursNotice.quietTitleOrNull(context) }.getOrNull())

    /** Title shown on the keep-alive notice: the 1744 quiet copy when inside the
     *  window, otherwise the plain value-guard title. */
    internal fun residentTitleFor(quietTitle: String?): String = quietTitle ?: TITLE_WATCHING

    /** Is the keep-alive foreground notification currently posted? */
    @JvmStatic
    fun residentShowing(context: Context): Boolean {
        val nm = context.applicationContext.getSystemService(NotificationManager::class.java)
            ?: return false
        return runCatching {
            nm.activeNotifications.any { it.id == NOTIFICATION_ID }
        }.getOrDefault(false)
    }

    /**
     * Re-posts the keep-alive notice with the current title, only if one is already showing.
     * Returns true iff the notify call succeeded.
     */
    @JvmStatic
    fun refreshResidentTitle(context: Context): Boolean {
        val appContext = context.applicationContext
        // Only an existing notice is re-posted, so a title refresh never brings the notice back
        // after the service has stopped.
        if (!residentShowing(appContext)) return false
        val nm = appContext.getSystemService(NotificationManager::class.java) ?: return false
        return runCatching {
            nm.notify(NOTIFICATION_ID, buildResidentNotification(appContext))
        }.isSuccess
    }

    internal fun buildResidentNotification(context: Context): Notification {
        val appContext = context.applicationContext
        val nm = appContext.getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
            // The channel is created on first use only. Later calls leave its settings as they
            // are.
            if (nm.getNotificationChannel(CHANNEL) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(
                        CHANNEL,
                        "提醒值守",
                        NotificationManager.IMPORTANCE_MIN,
                    ).apply {
                        description = "锁屏或在后台时按时接收提醒；可在「我的」关闭。"
                        setShowBadge(false)
                    },
                )
            }
        }
        // Android 12 and later require every PendingIntent to declare whether it is mutable.
        val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val launchIntent = appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)
        // With no launcher intent, the notice has no tap action.
        val contentIntent = launchIntent?.let {
            PendingIntent.getActivity(appContext, 0, it, pendingFlags)
        }
        val stopIntent = PendingIntent.getBroadcast(
            appContext,
            1,
            Intent(appContext, ThreeEndReminderWatchReceiver::class.java).setAction(ACTION_STOP),
            pendingFlags,
        )
        val builder = (
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder(appContext, CHANNEL)
            } else {
                Notification.Builder(appContext)
            }
            )
            .setSmallIcon(appContext.applicationInfo.icon)
            .setContentTitle(residentTitle(appContext))
            .setOngoing(true)
            .setShowWhen(false)
            .setOnlyAlertOnce(true)
            .setPriority(Notification.PRIORITY_MIN)
            .addAction(Notification.Action.Builder(null, "关闭值守", stopIntent).build()).also {
                if (contentIntent != null) it.setContentIntent(contentIntent)
            }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The notice is shown at once instead of being held back after the service starts.
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
        }
        return builder.build()
    }

    private fun watchdogIntent(app: Context): PendingIntent {
        val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // Request code 2 keeps this separate from the content (0) and stop (1) intents. Every arm
        // builds the same intent, so a new alarm replaces the pending one and cancelWatchdog
        // matches it.
        return PendingIntent.getBroadcast(
            app,
            2,
            Intent(app, ThreeEndReminderWatchReceiver::class.java).setAction(ACTION_WATCHDOG),
            pendingFlags,
        )
    }

    internal fun armWatchdog(app: Context) {
        armWakeAlarm(app, WATCHDOG_INTERVAL_MS)
    }

    /**
     * The timed-wake alarm and the watchdog share one PendingIntent, so arming either replaces the
     * other, and cancelWatchdog clears both.
     */
    private fun armWakeAlarm(app: Context, delayMs: Long) {
        runCatching {
            val alarmManager = app.getSystemService(AlarmManager::class.java) ?: return
            // Fall back to an inexact alarm when exact alarms are not permitted.
            val triggerAt = System.currentTimeMillis() + delayMs
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP, triggerAt, watchdogIntent(app),
                )
                return
            }
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP, triggerAt, watchdogIntent(app),
            )
        }
    }

    internal fun cancelWatchdog(app: Context) {
        runCatching {
            app.getSystemService(AlarmManager::class.java)?.cancel(watchdogIntent(app))
        }
    }

    /** Resident-watch service wake interval (ms) from the configured cadence. */
    internal fun residentTickMs(context: Context): Long {
        val intervalSec = ThreeEndContactInterval.current(context)
        return if (ThreeEndContactInterval.modeFor(intervalSec) ==
            ThreeEndContactInterval.Mode.RESIDENT_WATCH
        ) {
            // Modes other than resident watch fall back to the fixed 30 s tick.
            intervalSec * 1000L
        } else {
            INTERVAL_MS
        }
    }

    /** Cadence is a timed wake → no resident service/notification for this interval. */
    internal fun timedWakeActive(context: Context): Boolean =
        ThreeEndContactInterval.currentMode(context) ==
            ThreeEndContactInterval.Mode.TIMED_WAKE

    // Single-thread daemon executors for the contact and its receiver deadline.
    private val CONTACT_EXECUTOR: ExecutorService =
        Executors.newSingleThreadExecutor { r -> Thread(r, "three-end-contact-once").apply { isDaemon = true } }
    private val CONTACT_TIMER: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "three-end-contact-deadline").apply { isDaemon = true } }

    // The receiver is released after this long even if the contact is still running.
    private const val RECEIVER_DEADLINE_MS = 50_000L

    /**
     * One scheduled contact (watchdog alarm / resident tick). The contact runs on
     * [CONTACT_EXECUTOR] under a bounded partial wake lock; [ensure] re-arms before and
     * after it. The receiver's [BroadcastReceiver.PendingResult] is finished when the
     * contact ends or at [RECEIVER_DEADLINE_MS], whichever comes first. Callers without
     * `goAsync` pass `pending == null`.
     */
    internal fun contactOnce(context: Context, pending: BroadcastReceiver.PendingResult?) {
        // Every step below is wrapped so that a failure in one never skips the later finish of the
        // receiver or the release of the wake lock.
        val app = context.applicationContext

        // The 60 s timeout outlasts the 50 s receiver deadline, so the device stays awake while
        // the receiver is still held. The lock also lapses by itself if finish never runs.
        val wake = runCatching {
            val pm = app.getSystemService(Context.POWER_SERVICE) as PowerManager
            pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "threeend:contactOnce").apply {
                // Not reference-counted, so the single release in finish clears the lock however
                // many times it was acquired.
                setReferenceCounted(false)
                acquire(60_000L)
            }
        }.getOrNull()

        // Re-arming before the contact starts keeps the next alarm scheduled even if the process
        // dies mid-contact.
        runCatching { ensure(app) }

        // The receiver is finished exactly once (deadline timer and finish both race).
        val receiverReleased = AtomicBoolean(false)
        // Both the deadline timer and finish call this. The compare-and-set lets only the first
        // caller finish the PendingResult, because finishing it twice is an error.
        fun releaseReceiver() {
            if (receiverReleased.compareAndSet(false, true)) {
                runCatching { pending?.finish() }
            }
        }

        val receiverDeadline = runCatching {
            CONTACT_TIMER.schedule(Runnable { releaseReceiver() }, RECEIVER_DEADLINE_MS, TimeUnit.MILLISECONDS)
        }.getOrNull()

        // Release the wake lock, re-arm, cancel the deadline and finish the receiver, once.
        val finished = AtomicBoolean(false)
        fun finish() {
            if (!finished.compareAndSet(false, true)) return
            runCatching { if (wake != null && wake.isHeld) wake.release() }
            runCatching { ensure(app) }
            // A false argument lets a deadline task that has already started run to completion
            // instead of interrupting it. The flag in releaseReceiver still keeps finish to one
            // call.
            receiverDeadline?.cancel(false)
            releaseReceiver()
        }

        try {
            // The single thread runs contacts one at a time, so a slow contact delays the next one
            // instead of overlapping it.
            CONTACT_EXECUTOR.execute {
                try {
                    val session = ThreeEndSessionStore(app).load()
                    if (session != null && !session.isExpired() && isEnabled(app)) {
                        val gateway = ThreeEndGatewayProvider.create(app)
                        // A failed status call is ignored so that the prefetch still runs.
                        runCatching { gateway.account.status(session) }
                        ThreeEndBackgroundPackagePrefetch.afterContact(gateway)
                    }
                } finally {
                    // Runs on every exit path, including an exception from the prefetch.
                    finish()
                }
            }
        } catch (t: Throwable) {
            // Submission rejected: finish on the caller thread.
            finish()
        }
    }
}
