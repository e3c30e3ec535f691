/*
 * Builds, posts and tracks "strong reminder" card notifications drawn from a custom RemoteViews
 * layout, and keeps an unviewed counter in SharedPreferences. A card's Spec and its stop request
 * travel inside Bundles. cardExtras nests them under EXTRA_CARD on a posted card. stopIconIntent
 * puts them flat on a broadcast, and showStopped reads that broadcast back with readSpec, cancels
 * the live card and posts a silent stopped card under one fixed id. retireOthers finds cards by
 * the EXTRA_CARD bundle alone. markViewed resets the counter and removes the stopped card.
 */
package com.zalvato.threeendapp.core

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.widget.RemoteViews

import com.zalvato.threeendapp.R
import com.zalvato.threeendapp.ui.flame2.WatchActivity

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

object ThreeEndStrongReminderCard {
    /**
     * Everything needed to redraw a card. It round-trips through Bundles via specExtras and
     * readSpec, so a new field must be added to both.
     */
    data class Spec(
        val title: String,
        val body: String,
        val settingAtMillis: Long,
        val plan: ThreeEndReminderPresentationPlan,
        val unviewed: Int,
        val stopped: Boolean
    )

    /**
     * One fixed id for every stopped card, so a newer stopped card replaces the older one and
     * markViewed can cancel it without knowing which reminder it came from; it is also the request
     * code of the stopped card's content PendingIntent.
     */
    const val STOPPED_NOTIFICATION_ID = 4_733_460

    /**
     * Set to true only on the broadcast built by stopIconIntent, which lets the receiver tell a
     * stop-icon tap apart from other stop requests.
     */
    const val EXTRA_FROM_STOP_ICON = "strongCardFromStopIcon"

    /** 手表上提醒文案与设定时间行的字号（sp）。 */
    const val WATCH_TARGET_SP = 12f
    const val WATCH_SETTING_SP = 10f

    /**
     * Trims the input, deletes every "用户" and inserts a full-width colon inside each pattern
     * match, e.g. " 用户日干甲 " becomes "日干：甲"; a result that ends up blank, such as from "用户", falls
     * back to "强提醒".
     */
    fun compactTarget(raw: String): String {
        val compact =
                raw.trim()
                        .replace("用户", "")
                        .replace(targetGlyphPattern, "$1：$2")
        return compact.ifBlank { "强提醒" }
    }

    /**
     * Bundle keys written by specExtras and read by readSpec; both sides must keep the same names
     * or a rebuilt card loses that field.
     */
    private const val K_TITLE = "card.title"
    private const val K_BODY = "card.body"
    private const val K_SETTING_AT = "card.settingAt"
    private const val K_SOUND = "card.sound"
    private const val K_VIBRATION = "card.vibration"
    private const val K_NOTIFICATION = "card.notification"
    private const val K_SCREEN_WAKE = "card.screenWake"
    private const val K_UNVIEWED = "card.unviewed"
    private const val K_STOPPED = "card.stopped"
    private const val K_NOTIFICATION_ID = "card.notificationId"
    /**
     * Its presence in a notification's extras is what marks the notification as a strong card for
     * retireOthers.
     */
    private const val EXTRA_CARD = "strongCard"

    /**
     * Holds the running unviewed count and the presentation id that was counted last.
     */
    private const val PREFS = "three_end_strong_reminder_card_v1"
    private const val PREF_UNVIEWED = "unviewed"
    private const val PREF_LAST_COUNTED = "lastCountedPresentation"

    /**
     * Group 1 is one character from the first class followed by 干 or 支, group 2 is one character
     * from the second class; compactTarget joins them with "：".
     */
    private val targetGlyphPattern =
            Regex("([年月日时刻分运流][干支])([甲乙丙丁戊己庚辛壬癸子丑寅卯辰巳午未申酉戌亥])")

    /**
     * The body is preferred and the title is used only when the body is blank.
     */
    fun targetText(title: String, body: String): String {
        return compactTarget(body.ifBlank { title })
    }

    /**
     * Example: ("", true) gives "设定时间：--｜已停止"; a blank time shows as "--".
     */
    fun settingLine(settingText: String, stopped: Boolean): String {
        val time = settingText.ifBlank { "--" }
        return "设定时间：$time" + if (stopped) "｜已停止" else ""
    }

    fun dateTime(epochMillis: Long, zone: ZoneId = ZoneId.systemDefault()): String {
        // A zero or negative time yields "", which settingLine then turns into "--".
        if (epochMillis <= 0L) return ""
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
                .format(Instant.ofEpochMilli(epochMillis).atZone(zone))
    }

    /**
     * 手表版强提醒卡用更紧凑的时间格式（省略年份）。
     * 格式：MM-dd HH:mm
     */
    fun watchDateTime(epochMillis: Long, zone: ZoneId = ZoneId.systemDefault()): String {
        // Same empty-string rule as dateTime, so an unset time also shows as "--" on a watch.
        if (epochMillis <= 0L) return ""
        return DateTimeFormatter.ofPattern("MM-dd HH:mm")
                .format(Instant.ofEpochMilli(epochMillis).atZone(zone))
    }

    private fun watchDevice(context: Context): Boolean {
        // Any exception from WatchActivity.shouldUse counts as "not a watch", so formatting falls
        // back to the phone format.
        return runCatching { WatchActivity.shouldUse(context) }.getOrDefault(false)
    }

    /** 按是否为手表选择设定时间的格式化器（手表用紧凑格式，手机保持原格式）。 */
    private fun settingDateTime(context: Context, epochMillis: Long): String {
        return if (watchDevice(context)) watchDateTime(epochMillis) else dateTime(epochMillis)
    }

    /**
     * 1 to 9 each have their own icon, 10 and above share the 9+ icon, and 0 or negative counts
     * get the plain icon.
     */
    fun smallIconForCount(count: Int): Int =
            when (count) {
                1 -> R.drawable.ic_stat_strong_reminder_count_1
                2 -> R.drawable.ic_stat_strong_reminder_count_2
                3 -> R.drawable.ic_stat_strong_reminder_count_3
                4 -> R.drawable.ic_stat_strong_reminder_count_4
                5 -> R.drawable.ic_stat_strong_reminder_count_5
                6 -> R.drawable.ic_stat_strong_reminder_count_6
                7 -> R.drawable.ic_stat_strong_reminder_count_7
                8 -> R.drawable.ic_stat_strong_reminder_count_8
                9 -> R.drawable.ic_stat_strong_reminder_count_9
                else ->
                        if (count >= 10) R.drawable.ic_stat_strong_reminder_count_9_plus
                        else R.drawable.ic_stat_strong_reminder
            }

    /** 除保留的当前卡片外，其余卡片 id 去重后退休。 */
    fun idsToRetire(activeCardIds: Collection<Int>, keepId: Int): List<Int> =
            activeCardIds.filter { it != keepId }.distinct()

    /**
     * 同一个 presentation 去重计数，不同 presentation 计数。
     *
     * 没有 presentation 时每次视为新的一次，维持累加。
     */
    fun nextUnviewed(previous: Int, lastCounted: String, presentationId: String): Int {
        val pid = presentationId
        // Traces: previous 3, last "p1", id "p1" gives 3, because a repeated presentation is not
        // counted again and the count is kept at least 1; id "p2" gives 4; a blank id always
        // increments; a negative previous count is treated as 0, giving 1.
        return if (pid.isNotBlank() && pid == lastCounted) previous.coerceAtLeast(1)
        else previous.coerceAtLeast(0) + 1
    }

    fun countPosted(context: Context, presentationId: String): Int {
        // Any failure returns 1, so a card still shows a count of one.
        return runCatching {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val next =
                    nextUnviewed(
                            prefs.getInt(PREF_UNVIEWED, 0),
                            prefs.getString(PREF_LAST_COUNTED, "").orEmpty(),
                            presentationId
                    )
            // A blank id is stored as well; it can never match later, because nextUnviewed
            // requires a non-blank id. apply() writes asynchronously.
            prefs.edit()
                    .putInt(PREF_UNVIEWED, next)
                    .putString(PREF_LAST_COUNTED, presentationId)
                    .apply()
            next
        }
                .getOrDefault(1)
    }

    /** 未查看计数归零，并撤下已停止的卡片；下次新提醒重新计 1。 */
    @JvmStatic
    fun markViewed(context: Context) {
        // Kept in a separate runCatching so a preferences failure does not prevent the stopped
        // card from being cancelled below.
        runCatching {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putInt(PREF_UNVIEWED, 0)
                    .apply()
        }
        runCatching {
            context.getSystemService(NotificationManager::class.java)
                    ?.cancel(STOPPED_NOTIFICATION_ID)
        }
    }

    fun cardExtras(
            notificationId: Int,
            spec: Spec,
            request: ThreeEndReminderStopRequest
    ): Bundle {
        // The request is written into a throwaway Intent only to get its extras in the contract's
        // own format. They are merged into the same nested bundle as the spec, so retireOthers can
        // later read the request back with ThreeEndReminderStopContract.read.
        val stopExtras = ThreeEndReminderStopContract.put(Intent(), request).extras
        return Bundle().apply {
            putBundle(
                    EXTRA_CARD,
                    Bundle().apply {
                        putAll(specExtras(spec))
                        putInt(K_NOTIFICATION_ID, notificationId)
                        stopExtras?.let { putAll(it) }
                    }
            )
        }
    }

    private fun specExtras(spec: Spec): Bundle = Bundle().apply {
        putString(K_TITLE, spec.title)
        putString(K_BODY, spec.body)
        putLong(K_SETTING_AT, spec.settingAtMillis)
        putBoolean(K_SOUND, spec.plan.sound)
        putBoolean(K_VIBRATION, spec.plan.vibration)
        putBoolean(K_NOTIFICATION, spec.plan.notification)
        putBoolean(K_SCREEN_WAKE, spec.plan.screenWake)
        putInt(K_UNVIEWED, spec.unviewed)
        putBoolean(K_STOPPED, spec.stopped)
    }

    /**
     * Missing keys default to empty strings, zero counts and false flags, except notification,
     * which defaults to true.
     */
    private fun readSpec(source: Bundle): Spec = Spec(
            title = source.getString(K_TITLE).orEmpty(),
            body = source.getString(K_BODY).orEmpty(),
            settingAtMillis = source.getLong(K_SETTING_AT, 0L),
            plan = ThreeEndReminderPresentationPlan(
                    sound = source.getBoolean(K_SOUND),
                    vibration = source.getBoolean(K_VIBRATION),
                    notification = source.getBoolean(K_NOTIFICATION, true),
                    screenWake = source.getBoolean(K_SCREEN_WAKE),
            ),
            unviewed = source.getInt(K_UNVIEWED, 0),
            stopped = source.getBoolean(K_STOPPED),
    )

    fun remoteViews(context: Context, spec: Spec, stopIntent: PendingIntent?): RemoteViews =
            RemoteViews(context.packageName, R.layout.notification_strong_reminder).apply {
                setTextViewText(R.id.tvStrongReminderTarget, targetText(spec.title, spec.body))
                setTextViewText(R.id.tvStrongReminderSetting, settingLine(settingDateTime(context, spec.settingAtMillis), spec.stopped))
                // 手表上按 sp 单独设置两行字号。
                if (watchDevice(context)) {
                    setTextViewTextSize(R.id.tvStrongReminderTarget, TypedValue.COMPLEX_UNIT_SP, WATCH_TARGET_SP)
                    setTextViewTextSize(R.id.tvStrongReminderSetting, TypedValue.COMPLEX_UNIT_SP, WATCH_SETTING_SP)
                }
                setImageViewResource(
                        R.id.btnStrongReminderStop,
                        if (spec.stopped) R.drawable.ic_strong_reminder_stopped
                        else R.drawable.ic_strong_reminder_stop
                )
                // A stopped card shows the stopped icon and gets no click action, so tapping it
                // cannot send another stop.
                if (!spec.stopped && stopIntent != null) {
                    setOnClickPendingIntent(R.id.btnStrongReminderStop, stopIntent)
                }
                setContentDescription(
                        R.id.btnStrongReminderStop,
                        if (spec.stopped) "提醒已停止" else "停止提醒"
                )
            }

    fun stopIconIntent(
            context: Context,
            notificationId: Int,
            spec: Spec,
            request: ThreeEndReminderStopRequest
    ): PendingIntent {
        // Both the request code (notificationId) and this per-reminder data URI take part in
        // PendingIntent matching, so reminders that share a notification id still get separate
        // PendingIntents; FLAG_UPDATE_CURRENT refreshes the extras when the same one is rebuilt.
        // Spec keys and the notification id are put flat, which is the shape showStopped reads.
        val receiver =
                Intent(context, ThreeEndEstablishedReminderReceiver::class.java)
                        .setAction("com.zalvato.threeendapp.action.STOP_ESTABLISHED_REMINDER")
                        .setData(
                                Uri.Builder()
                                        .scheme("threeend-reminder")
                                        .authority("stop-icon")
                                        .appendPath(request.bucketKey.bindingHash)
                                        .appendPath(request.eventId)
                                        .build()
                        )
                        .putExtra(EXTRA_FROM_STOP_ICON, true)
                        .putExtras(specExtras(spec))
                        .putExtra(K_NOTIFICATION_ID, notificationId)
        // Written last, so the request's keys override any extra of the same name set above.
        ThreeEndReminderStopContract.put(receiver, request)
        return PendingIntent.getBroadcast(
                context,
                notificationId,
                receiver,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    fun buildStopped(
            context: Context,
            spec: Spec,
            request: ThreeEndReminderStopRequest
    ): Notification {
        // The channel must exist before posting; on O and later the builder is bound to this
        // channel id.
        ThreeEndReminderNotification.ensureChannel(context)
        // Forced to stopped so the custom view shows the inert stopped icon whatever the caller
        // passed in.
        val stopped = spec.copy(stopped = true)
        val rv = remoteViews(context, stopped, stopIntent = null)
        val launch =
                context.packageManager
                        .getLaunchIntentForPackage(context.packageName)
                        ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val builder =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Notification.Builder(context, "three_end_strong_reminder_no_wake_v3")
                } else {
                    Notification.Builder(context)
                }
        // The badge number clamps negative counts to 0. Only-alert-once, no auto-cancel and the
        // null sound and vibration keep the stopped card quiet and on screen until it is
        // cancelled.
        builder.setSmallIcon(smallIconForCount(stopped.unviewed))
                .setContentTitle(targetText(stopped.title, stopped.body))
                .setContentText(settingLine(settingDateTime(context, stopped.settingAtMillis), true))
                .setStyle(Notification.DecoratedCustomViewStyle())
                .setCustomContentView(rv)
                .setCustomBigContentView(rv)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_REMINDER)
                .setOnlyAlertOnce(true)
                .setAutoCancel(false)
                .setNumber(stopped.unviewed.coerceAtLeast(0))
                .addExtras(cardExtras(STOPPED_NOTIFICATION_ID, stopped, request))
        // Priority and defaults only take effect before O; on later versions the channel decides
        // how the card alerts.
        @Suppress("DEPRECATION")
        builder.setPriority(Notification.PRIORITY_LOW).setDefaults(0).setSound(null).setVibrate(null)
        // If the package has no launch activity, the stopped card has no tap action.
        launch?.let {
            builder.setContentIntent(
                    PendingIntent.getActivity(
                            context,
                            STOPPED_NOTIFICATION_ID,
                            it,
                            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    )
            )
        }
        return builder.build()
    }

    /**
     * source is the stop-icon broadcast, whose flat extras hold the spec. Any failure, including a
     * missing manager or missing extras, quietly posts nothing.
     */
    fun showStopped(context: Context, source: Intent, request: ThreeEndReminderStopRequest) {
        runCatching {
            val mgr = context.getSystemService(NotificationManager::class.java) ?: return
            val cardExtras = source.extras ?: return
            val spec = readSpec(cardExtras)
            // 0 is the default when no id was carried, and in that case nothing is cancelled by
            // id.
            val posted = source.getIntExtra(K_NOTIFICATION_ID, 0)
            if (posted != 0) mgr.cancel(posted)
            // The runtime's notification for this presentation is also removed, so only the
            // stopped card remains.
            mgr.cancel(
                    ThreeEndEstablishedReminderRuntime.notificationId(request.presentationId)
            )
            mgr.notify(STOPPED_NOTIFICATION_ID, buildStopped(context, spec, request))
        }
    }

    /** 撤下除 keepId 外的强提醒卡片；未停止的卡片再通知接收器其展示已撤下。不清其它普通通知。 */
    fun retireOthers(context: Context, keepId: Int) {
        runCatching {
            // Cards are recognised only by the EXTRA_CARD bundle; other notifications from the app
            // are left alone.
            val mgr = context.getSystemService(NotificationManager::class.java) ?: return
            val me =
                    mgr.activeNotifications.filter {
                        it.notification.extras?.getBundle(EXTRA_CARD) != null
                    }
            // keepId is excluded and duplicate ids are removed before cancelling.
            val targets = idsToRetire(me.map { it.id }, keepId).toSet()
            for (sbn in me.filter { targets.contains(it.id) }) {
                val bundle = sbn.notification.extras?.getBundle(EXTRA_CARD) ?: continue
                // Cancels by tag and id, so tagged cards are matched exactly.
                mgr.cancel(sbn.tag, sbn.id)
                // Stopped cards have nothing left to report, so they are only removed.
                if (sbn.id == STOPPED_NOTIFICATION_ID || bundle.getBoolean(K_STOPPED)) {
                    continue
                }
                // A card whose bundle yields no request, or whose request has a blank presentation
                // id, is cancelled without a broadcast.
                val request = ThreeEndReminderStopContract.read(Intent().putExtras(bundle))
                        ?: continue
                if (request.presentationId.isBlank()) continue
                val gone =
                        Intent(
                                        context,
                                        ThreeEndEstablishedReminderReceiver::class.java
                                )
                                .setAction(
                                        "com.zalvato.threeendapp.action.ESTABLISHED_REMINDER_PRESENTATION_DISMISSED"
                                )
                                .setPackage(context.packageName)
                // The broadcast names the receiver class and the app's own package, and it carries
                // the same request that the card was posted with.
                ThreeEndReminderStopContract.put(gone, request)
                context.sendBroadcast(gone)
            }
        }
    }
}
