/*
 * Keeps a low-importance ongoing notice visible while the current wall-clock time falls inside the
 * enabled quiet window, and keeps one one-shot alarm armed for the next window edge. refresh reads
 * the schedule and switch from AwakeStrongReminderQuietHours and lets ThreeEndReminderWatch update
 * its resident title first. It then shows or cancels the notice and schedules or cancels the
 * alarm. The alarm fires A1744QuietHoursBoundaryReceiver, which calls refresh again, so each
 * boundary arms the following one in a chain. refreshWithoutResident and quietTitleOrNull repeat
 * the window check without touching the resident notification or the alarm.
 */
package com.zalvato.threeendapp.core.quiet

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.zalvato.threeendapp.core.ThreeEndReminderWatch
import java.time.LocalDateTime
import java.time.ZoneId
import kotlin.jvm.JvmStatic

/**
 * 免打扰时段可见资料：静音窗内显示一条免打扰通知，在静音开始 / 结束边界
 * 用一次性 alarm 刷新显隐。
 */
object A1744QuietHoursNotice {

    /**
     * Action on the explicit boundary intent; it is part of the intent identity that
     * boundaryIntent must rebuild identically so that cancelBoundary matches the scheduled alarm.
     */
    const val ACTION = "com.zalvato.threeendapp.action.A1744_QUIET_BOUNDARY"

    private const val CHANNEL_ID = "three_end_quiet_hours_v1"
    /**
     * Fixed id, so every show replaces the same notice and cancel removes exactly that one.
     */
    private const val NOTIFICATION_ID = 1744001
    /**
     * Fixed request code, so boundaryIntent yields the same PendingIntent each time and a newly
     * set alarm replaces the previous one instead of adding a second.
     */
    private const val REQUEST_CODE = 1744002

    @JvmStatic
    fun refresh(context: Context) {
        val appContext = context.applicationContext
        // Any failure in reading preferences or calling system services is swallowed, so steps
        // after the failing one are skipped and earlier effects stay in place.
        runCatching {
            val schedule = AwakeStrongReminderQuietHours.load(appContext)
            val now = LocalDateTime.now()
            val enabled = AwakeStrongReminderQuietHours.isEnabled(appContext)
            val quiet = AwakeStrongReminderQuietHours.isMutedAt(
                enabled = enabled,
                time = now.toLocalTime(),
                stopAt = schedule.stopAt,
                resumeAt = schedule.resumeAt,
            )
            // resident 是否已合并显示免打扰状态。
            val residentShows = ThreeEndReminderWatch.refreshResidentTitle(appContext)
            // resident 已显示时不再另发免打扰通知；边界 alarm 仍照常安排。
            if (quiet && !residentShows) {
                show(appContext, schedule)
            } else {
                cancel(appContext)
            }
            // The alarm is armed whenever the switch is on, not only inside the window, so the
            // next start edge is also caught; when the switch is off the pending alarm is
            // cancelled so no later refresh fires.
            if (enabled) {
                scheduleBoundary(appContext, schedule, now)
            } else {
                cancelBoundary(appContext)
            }
        }
    }

    /**
     * 免打扰时段标题；为 null 表示当前不在免打扰时段（调用处自行包 runCatching）。
     */
    @JvmStatic
    fun quietTitleOrNull(context: Context): String? {
        val appContext = context.applicationContext
        val schedule = AwakeStrongReminderQuietHours.load(appContext)
        val quiet = AwakeStrongReminderQuietHours.isMutedAt(
            enabled = AwakeStrongReminderQuietHours.isEnabled(appContext),
            time = LocalDateTime.now().toLocalTime(),
            stopAt = schedule.stopAt,
            resumeAt = schedule.resumeAt,
        )
        // Example: enabled, window 22:00-08:00 and now 23:15 gives the title with resume time
        // 08:00; at 09:00, or with the switch off, the result is null.
        return if (quiet) title(schedule) else null
    }

    /**
     * 只复核本地免打扰通知，不刷新 resident，避免从 resident 路径递归进入
     * [refresh]。
     */
    @JvmStatic
    fun refreshWithoutResident(context: Context) {
        val appContext = context.applicationContext
        runCatching {
            val schedule = AwakeStrongReminderQuietHours.load(appContext)
            // quietTitleOrNull serves only as the window check here; the schedule loaded above is
            // what the shown title is built from, and the boundary alarm is left as it is.
            if (quietTitleOrNull(appContext) != null) {
                show(appContext, schedule)
            } else {
                cancel(appContext)
            }
        }
    }

    /**
     * 撤掉本模块的免打扰通知。
     */
    @JvmStatic
    fun cancelOwn(context: Context) {
        cancel(context.applicationContext)
    }

    /**
     * Two-digit hour and minute of the resume time, e.g. resumeAt 08:05 gives "免打扰中 · 08:05 恢复".
     */
    internal fun title(schedule: AwakeStrongReminderQuietHours.Schedule): String =
        "免打扰中 · %02d:%02d 恢复".format(schedule.resumeAt.hour, schedule.resumeAt.minute)

    private fun show(context: Context, schedule: AwakeStrongReminderQuietHours.Schedule) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        ensureChannel(manager)
        // Before API 26 there are no channels, so the low priority is set on the builder instead
        // of coming from the channel importance.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(context).setPriority(Notification.PRIORITY_LOW)
        }
        // Marked ongoing so it stays as a status item, and onlyAlertOnce keeps repeated notify
        // calls with the same id from alerting again.
        val notification = builder
            .setSmallIcon(android.R.drawable.ic_lock_silent_mode)
            .setContentTitle(title(schedule))
            // 纯状态事实，不写 action 文案。
            .setOngoing(true)
            .setShowWhen(false)
            .setOnlyAlertOnce(true)
            .build()
        runCatching { manager.notify(NOTIFICATION_ID, notification) }
    }

    private fun cancel(context: Context) {
        runCatching {
            context.getSystemService(NotificationManager::class.java)
                ?.cancel(NOTIFICATION_ID)
        }
    }

    private fun ensureChannel(manager: NotificationManager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // Returns early when the channel already exists, so it is created only once and not
        // re-sent on every show.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        runCatching {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "免打扰状态",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "免打扰时段的状态提示"
                setShowBadge(false)
                enableVibration(false)
                setSound(null, null)
            }
            manager.createNotificationChannel(channel)
        }
    }

    /**
     * 下一次免打扰边界（静音开始或结束）。当前在静音窗内 → 解除时刻；
     * 否则 → 下一个静音开始时刻；若该时刻已过则顺延 1 天。纯函数。
     */
    internal fun nextBoundary(
        now: LocalDateTime,
        schedule: AwakeStrongReminderQuietHours.Schedule,
    ): LocalDateTime {
        // Uses the raw window check without the switch; refresh calls this only while the switch
        // is on.
        val quiet = AwakeStrongReminderQuietHours.isQuietLocalTime(
            now.toLocalTime(), schedule.stopAt, schedule.resumeAt,
        )
        val boundaryTime = if (quiet) schedule.resumeAt else schedule.stopAt
        val todayAt = now.toLocalDate().atTime(boundaryTime)
        // Example with 22:00-08:00: at 23:30 the window is active, so the edge is 08:00, already
        // past today, giving 08:00 tomorrow; at 10:00 it is 22:00 today. isAfter is strict, so a
        // now exactly on the edge moves it to the next day.
        return if (todayAt.isAfter(now)) todayAt else todayAt.plusDays(1)
    }

    /**
     * Explicit intent to the receiver; FLAG_UPDATE_CURRENT keeps a single PendingIntent for this
     * request code, and FLAG_IMMUTABLE marks it immutable.
     */
    private fun boundaryIntent(context: Context): PendingIntent = PendingIntent.getBroadcast(
        context,
        REQUEST_CODE,
        Intent(context, A1744QuietHoursBoundaryReceiver::class.java).setAction(ACTION),
        PendingIntent.FLAG_UPDATE_CURRENT or immutableFlag(),
    )

    private fun immutableFlag(): Int = PendingIntent.FLAG_IMMUTABLE

    private fun scheduleBoundary(
        context: Context,
        schedule: AwakeStrongReminderQuietHours.Schedule,
        now: LocalDateTime,
    ) {
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
        // The local boundary time is turned into epoch millis in the current system zone, so a
        // later zone change takes effect only at the next refresh.
        val triggerAt = (
            nextBoundary(now, schedule)
                .atZone(ZoneId.systemDefault())
                .toInstant()
                .toEpochMilli()
            )
        runCatching {
            // RTC_WAKEUP with allow-while-idle lets the alarm wake the device and fire during
            // Doze, though delivery may come somewhat after triggerAt.
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerAt,
                boundaryIntent(context),
            )
        }
    }

    private fun cancelBoundary(context: Context) {
        runCatching {
            // Matches the alarm through the same PendingIntent that boundaryIntent rebuilds,
            // removing any pending boundary alarm.
            context.getSystemService(AlarmManager::class.java)?.cancel(boundaryIntent(context))
        }
    }
}
