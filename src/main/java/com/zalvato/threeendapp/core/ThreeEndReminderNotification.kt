/*
 * Creates two silent notification channels and builds reminder notifications on them: a
 * low-importance channel for ordinary reminders and a high-importance one for reminders that
 * should light the screen through a full-screen intent. screenWakeCapability gathers platform
 * state and passes it to evaluateScreenWakeCapability, which reports the first obstacle; isReady
 * and the settings intents build on that result. build turns a presentation plan and stop request
 * into a notification with a tap intent that opens the alert display, a delete intent that
 * broadcasts a stop, and a custom card view. Channel importance can only be read once
 * ensureChannel has run, so both readiness checks call it first.
 */
package com.zalvato.threeendapp.core

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.provider.Settings

import com.zalvato.threeendapp.ui.flame2.AwakeFlame2Activity
import com.zalvato.threeendapp.ui.reminder.ThreeEndReminderAlertContract
import com.zalvato.threeendapp.ui.reminder.ThreeEndReminderAlertSurfaceRegistry

object ThreeEndReminderNotification {
    /**
     * Ordinary reminders post here; the channel is created at low importance with sound, vibration
     * and lights off, so it never pops up or makes noise.
     */
    const val CHANNEL = "three_end_strong_reminder_no_wake_v3"
    /**
     * Used when the plan asks for screen wake; high importance is needed for heads-up and
     * full-screen display, while sound and vibration stay off.
     */
    const val WAKE_CHANNEL = "three_end_strong_reminder_wake_v1"
    private const val WAKE_CARRIER_TIMEOUT_MILLIS = 5_000L

    /**
     * Reports whether a screen-waking, full-screen reminder can be shown right now, or names the
     * first condition that blocks it.
     */
    fun screenWakeCapability(context: Context): ScreenWakeCapability {
        ensureChannel(context)
        val manager = context.getSystemService(NotificationManager::class.java)!!
        val packageInfo = context.packageManager.getPackageInfo(
            context.packageName,
            PackageManager.GET_PERMISSIONS,
        )
        // requestedPermissions is null when the manifest requests no permissions, so orEmpty keeps
        // the membership test below from failing.
        val requestedPermissions = packageInfo.requestedPermissions.orEmpty().toSet()
        return evaluateScreenWakeCapability(
            notificationPermissionGranted =
                Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                    context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED,
            notificationsEnabled = manager.areNotificationsEnabled(),
            channelImportance =
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    // Before Android O there are no channels to read, so the importance check is
                    // treated as passed.
                    NotificationManager.IMPORTANCE_HIGH
                } else {
                    // A missing channel reads as 0, which is below IMPORTANCE_HIGH. Re-creating a
                    // channel does not restore an importance the user has lowered, so this value
                    // can stay low even after ensureChannel.
                    manager.getNotificationChannel(WAKE_CHANNEL)?.importance ?: 0
                },
            manifestPermissionPresent =
                Manifest.permission.USE_FULL_SCREEN_INTENT in requestedPermissions,
            requiresFullScreenSpecialAccess = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE,
            fullScreenSpecialAccessGranted =
                Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
                    manager.canUseFullScreenIntent(),
        )
    }

    /**
     * Every value except AVAILABLE names exactly one blocking condition.
     */
    enum class ScreenWakeCapability {
        AVAILABLE,
        NOTIFICATION_PERMISSION_DENIED,
        NOTIFICATIONS_DISABLED,
        WAKE_CHANNEL_NOT_HIGH,
        MANIFEST_PERMISSION_MISSING,
        FULL_SCREEN_INTENT_DENIED,
    }

    /**
     * The decision is kept apart from platform calls so it can be tested on its own. Checks run in
     * a fixed order and the first failure wins. For example, with permission granted,
     * notifications enabled, importance 3 (default) against 4 (high), and the manifest permission
     * also missing, the result is still WAKE_CHANNEL_NOT_HIGH.
     */
    internal fun evaluateScreenWakeCapability(
        notificationPermissionGranted: Boolean,
        notificationsEnabled: Boolean,
        channelImportance: Int,
        manifestPermissionPresent: Boolean,
        requiresFullScreenSpecialAccess: Boolean,
        fullScreenSpecialAccessGranted: Boolean,
    ): ScreenWakeCapability = when {
        !notificationPermissionGranted ->
            ScreenWakeCapability.NOTIFICATION_PERMISSION_DENIED
        !notificationsEnabled -> ScreenWakeCapability.NOTIFICATIONS_DISABLED
        channelImportance < NotificationManager.IMPORTANCE_HIGH ->
            ScreenWakeCapability.WAKE_CHANNEL_NOT_HIGH
        !manifestPermissionPresent ->
            ScreenWakeCapability.MANIFEST_PERMISSION_MISSING
        // Before Android 14 the caller passes true for granted, so this branch cannot fire on
        // those versions.
        requiresFullScreenSpecialAccess && !fullScreenSpecialAccessGranted ->
            ScreenWakeCapability.FULL_SCREEN_INTENT_DENIED
        else -> ScreenWakeCapability.AVAILABLE
    }

    /**
     * On API 34 and later, opens the per-app full-screen intent settings page. On older versions
     * it opens the wake channel's settings instead.
     */
    fun fullScreenIntentSettings(context: Context): Intent {
        if (Build.VERSION.SDK_INT >= 34) {
            return Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)
                .setData(Uri.parse("package:${context.packageName}"))
        }
        return channelSettings(context)
    }

    /**
     * Targets the wake channel, because its importance is what screenWakeCapability checks.
     */
    fun channelSettings(context: Context): Intent =
        Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            .putExtra(Settings.EXTRA_CHANNEL_ID, WAKE_CHANNEL)

    /**
     * Creating a channel that already exists only updates its name and description, so repeated
     * calls keep the user's importance choices.
     */
    fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "强提醒", NotificationManager.IMPORTANCE_LOW).apply {
            setSound(null, null)
            enableVibration(false)
            enableLights(false)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        })
        context.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(WAKE_CHANNEL, "强提醒亮屏", NotificationManager.IMPORTANCE_HIGH).apply {
                setSound(null, null)
                enableVibration(false)
                enableLights(false)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            },
        )
    }

    /**
     * With screenWake true, the full capability check decides. Otherwise only notification
     * permission, the app-wide switch and the ordinary channel not being set to NONE are required.
     */
    fun isReady(context: Context, screenWake: Boolean = false): Boolean {
        if (screenWake) return screenWakeCapability(context) == ScreenWakeCapability.AVAILABLE
        ensureChannel(context)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        val manager = context.getSystemService(NotificationManager::class.java)!!
        if (!manager.areNotificationsEnabled()) return false
        val channelId = CHANNEL
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            manager.getNotificationChannel(channelId)?.importance != NotificationManager.IMPORTANCE_NONE
    }

    /**
     * After WAKE_CARRIER_TIMEOUT_MILLIS on the main thread, cancels the screen-waking
     * notification. If no alert surface has attached for the request's presentation id by then, it
     * broadcasts a presentation-dismissed action carrying the stop request.
     */
    fun removeWakeCarrierAfterTimeout(
        context: Context,
        notificationId: Int,
        request: ThreeEndReminderStopRequest,
    ) {
        Handler(context.mainLooper).postDelayed({
            context.getSystemService(NotificationManager::class.java)?.cancel(notificationId)
            if (!ThreeEndReminderAlertSurfaceRegistry.isAttached(request.presentationId)) {
                // The explicit component and package address the broadcast to this app's own
                // receiver.
                context.sendBroadcast(
                    Intent(context, ThreeEndEstablishedReminderReceiver::class.java)
                        .setAction("com.zalvato.threeendapp.action.ESTABLISHED_REMINDER_PRESENTATION_DISMISSED")
                        .setPackage(context.packageName)
                        .also { ThreeEndReminderStopContract.put(it, request) },
                )
            }
        }, WAKE_CARRIER_TIMEOUT_MILLIS)
    }

    /**
     * A negative unviewedCount, the default -1, means count the posted cards for the presentation.
     * settingAtMillis is passed to the card unchanged.
     */
    fun build(
        context: Context,
        notificationId: Int,
        ownerKey: String,
        title: String,
        body: String,
        stopRequest: ThreeEndReminderStopRequest,
        plan: ThreeEndReminderPresentationPlan,
        foregroundService: Boolean = false,
        settingAtMillis: Long = 0L,
        unviewedCount: Int = -1,
    ): Notification {
        val content = reminderOpenPendingIntent(
            context = context,
            notificationId = notificationId,
            stopRequest = stopRequest,
            title = title,
            body = body,
            plan = plan,
        )
        val stopIntent = Intent(context, ThreeEndEstablishedReminderReceiver::class.java).apply {
            action = "com.zalvato.threeendapp.action.STOP_ESTABLISHED_REMINDER"
            // The binding hash and event id in the data URI make stop intents for different events
            // unequal under Intent.filterEquals. Each event therefore gets its own PendingIntent
            // even when notificationId repeats.
            data = Uri.Builder().scheme("threeend-reminder").authority("stop")
                .appendPath(stopRequest.bucketKey.bindingHash)
                .appendPath(stopRequest.eventId)
                .build()
            ThreeEndReminderStopContract.put(this, stopRequest)
        }
        // Fires when the user dismisses the notification. FLAG_UPDATE_CURRENT replaces the extras
        // of an earlier matching intent with the current stop request.
        val deleteIntent = PendingIntent.getBroadcast(
            context,
            notificationId,
            stopIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val resolvedUnviewedCount = if (unviewedCount >= 0) {
            unviewedCount
        } else {
            ThreeEndStrongReminderCard.countPosted(context, stopRequest.presentationId)
        }
        val cardSpec = ThreeEndStrongReminderCard.Spec(
            title = title,
            body = body,
            settingAtMillis = settingAtMillis,
            plan = plan,
            unviewed = resolvedUnviewedCount,
            stopped = false,
        )
        val cardView = ThreeEndStrongReminderCard.remoteViews(
            context = context,
            spec = cardSpec,
            stopIntent = ThreeEndStrongReminderCard.stopIconIntent(
                context = context,
                notificationId = notificationId,
                spec = cardSpec,
                request = stopRequest,
            ),
        )
        // The screen-wake plan picks the high channel; any other plan uses the low one. Pre-O
        // builds rely on priority instead. setOnlyAlertOnce stops reposts under the same id from
        // alerting again. setAutoCancel(false) keeps the notification after a tap. setNumber
        // clamps a negative count to zero.
        val builder = (
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder(
                    context,
                    if (plan.screenWake) WAKE_CHANNEL else CHANNEL,
                )
            } else {
                @Suppress("DEPRECATION")
                Notification.Builder(context)
            }
            ).setSmallIcon(
            ThreeEndStrongReminderCard.smallIconForCount(resolvedUnviewedCount),
        ).setContentTitle(ThreeEndStrongReminderCard.targetText(title, body))
            .setContentText(
                ThreeEndStrongReminderCard.settingLine(
                    ThreeEndStrongReminderCard.dateTime(settingAtMillis),
                    false,
                ),
            )
            .setStyle(Notification.DecoratedCustomViewStyle())
            .setCustomContentView(cardView)
            .setCustomBigContentView(cardView)
            .setCustomHeadsUpContentView(cardView)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setNumber(resolvedUnviewedCount.coerceAtLeast(0))
            .setPriority(preOreoPriority(plan.screenWake))
            .setLights(Color.TRANSPARENT, 0, 0)
            .setCategory(Notification.CATEGORY_ALARM)
            .setOnlyAlertOnce(true)
            .setAutoCancel(false)
            .setContentIntent(content)
            .setDeleteIntent(deleteIntent)
            .addExtras(
                ThreeEndStrongReminderCard.cardExtras(
                    notificationId = notificationId,
                    spec = cardSpec,
                    request = stopRequest,
                ),
            )
        // Without IMMEDIATE, Android 12 and later may delay showing a foreground service's
        // notification for several seconds.
        if (foregroundService && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
        }
        // Pre-O has no channel to mute, so the high-priority wake notification clears its
        // defaults, sound and vibration itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && plan.screenWake) {
            @Suppress("DEPRECATION")
            builder.setDefaults(0).setSound(null).setVibrate(null)
        }
        if (plan.screenWake) {
            // Reuses the tap intent, so a screen wake opens the same alert display as a tap.
            builder.setFullScreenIntent(content, true)
        }
        return builder.build()
    }
    /**
     * Stands in for channel importance on pre-O devices; newer versions take importance from the
     * channel.
     */
    internal fun preOreoPriority(screenWake: Boolean): Int =
        if (screenWake) Notification.PRIORITY_HIGH else Notification.PRIORITY_LOW

    /**
     * The presentation-id data URI keeps open intents for different presentations distinct.
     * NEW_TASK is required because the activity starts from outside any activity.
     */
    private fun reminderOpenPendingIntent(
        context: Context,
        notificationId: Int,
        stopRequest: ThreeEndReminderStopRequest,
        title: String,
        body: String,
        plan: ThreeEndReminderPresentationPlan,
    ): PendingIntent =
        PendingIntent.getActivity(
            context,
            notificationId,
            ThreeEndReminderAlertContract.displayIntent(
                context,
                stopRequest,
                title,
                body,
                plan.screenWake,
                plan.notification,
                notificationId,
            )
                .setData(
                    Uri.Builder().scheme("threeend-reminder").authority("open")
                        .appendPath(stopRequest.presentationId)
                        .build(),
                )
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /**
     * The fixed request code 0 means every call resolves to the same PendingIntent for
     * AwakeFlame2Activity.
     */
    fun alarmClockPendingIntent(context: Context): PendingIntent =
        PendingIntent.getActivity(
            context,
            0,
            Intent(context, AwakeFlame2Activity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
}
