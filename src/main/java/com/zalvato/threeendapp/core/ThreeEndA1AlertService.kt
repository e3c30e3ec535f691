/*
 * Runs one reminder presentation as a foreground service. A start intent is checked first, then,
 * under the coordinator lock, the delivery must still have time left. Any presentation already
 * running is replaced, the reminder is posted as the foreground notification, a timed partial wake
 * lock is taken, and sound through the alert controller and/or a short vibration is started. One
 * shared `finished` callback clears the state, leaves the foreground and passes completion or
 * acknowledgement to the presentation worker before stopping the start id. The companion `start`
 * packs a plan into intent extras, while `stop` and `stopIfMatches` let other code end the running
 * presentation through the volatile running key and token.
 */
package com.zalvato.threeendapp.core

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log

/**
 * Holds at most one active presentation at a time. A blank activeOwnerKey means the service is
 * idle.
 */
class ThreeEndA1AlertService : Service() {
    /**
     * Set to the presentation owner key only after startForeground succeeds. The `finished`
     * callback compares against it, so callbacks from a replaced presentation do nothing.
     */
    private var activeOwnerKey: String = ""
    /**
     * Only one lock is tracked; acquiring again overwrites the reference, and
     * releaseServiceWakeLock clears it before releasing.
     */
    private var serviceWakeLock: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val onStartBegan = SystemClock.elapsedRealtime()
        try {
            val ownerKey = intent?.getStringExtra(EXTRA_OWNER_KEY).orEmpty()
            // Falls back to ownerKey when the extra is missing or blank, e.g. ownerKey "a" with no
            // presentation key gives "a".
            val presentationOwnerKey = intent?.getStringExtra(EXTRA_PRESENTATION_OWNER_KEY).orEmpty()
                .ifBlank { ownerKey }
            val notificationId = intent?.getIntExtra(EXTRA_NOTIFICATION_ID, 0) ?: 0
            val deliveryToken = intent?.getStringExtra(EXTRA_DELIVERY_TOKEN).orEmpty()
            val stopRequest = intent?.let { ThreeEndReminderStopContract.read(it) }
            val title = intent?.getStringExtra(EXTRA_TITLE).orEmpty()
            val body = intent?.getStringExtra(EXTRA_BODY).orEmpty()
            val settingAtMillis = intent?.getLongExtra(EXTRA_SETTING_AT, 0L) ?: 0L
            val soundEnabled = intent?.getBooleanExtra(EXTRA_SOUND_ENABLED, false) ?: false
            val vibrationEnabled = intent?.getBooleanExtra(EXTRA_VIBRATION_ENABLED, false) ?: false
            // A missing extra defaults to true, but a null intent yields false.
            val notificationEnabled = intent?.getBooleanExtra(EXTRA_NOTIFICATION_ENABLED, true) ?: false
            val screenWakeEnabled = intent?.getBooleanExtra(EXTRA_SCREEN_WAKE_ENABLED, false) ?: false
            val plan = ThreeEndReminderPresentationPlan(
                sound = soundEnabled,
                vibration = vibrationEnabled,
                notification = notificationEnabled,
                screenWake = screenWakeEnabled
            )
            // A notificationId of 0 is the getIntExtra default and is treated as missing. The stop
            // request must also carry the same delivery token. stopIfIdle is used rather than
            // stopSelf so that a presentation still running keeps its service.
            if (ownerKey.isBlank() ||
                notificationId == 0 ||
                deliveryToken.isBlank() ||
                stopRequest == null ||
                stopRequest.deliveryToken != deliveryToken
            ) {
                stopIfIdle(startId)
                return START_NOT_STICKY
            }

            // Any exception thrown inside the locked block goes to onFailure, which marks the
            // batch unavailable or retries the delivery.
            runCatching {
                ThreeEndReminderStateCoordinator.locked {
                    // Null means the delivery is no longer current, so nothing is shown and the
                    // service stops if idle.
                    val remainingEffectMillis = ThreeEndEstablishedReminderRuntime.currentDeliveryRemainingMillis(
                        context = this,
                        ownerKey = ownerKey,
                        deliveryToken = deliveryToken,
                        request = stopRequest
                    )
                    if (remainingEffectMillis == null) {
                        stopIfIdle(startId)
                        return@locked
                    }
                    ThreeEndReminderNotification.ensureChannel(this)
                    // The earlier presentation's sound is stopped under its own key, its wake lock
                    // is released and it leaves the foreground. Its notification is detached, not
                    // removed, before the new one takes the foreground.
                    val previousPresentationActive = activeOwnerKey.isNotBlank()
                    if (previousPresentationActive) {
                        ThreeEndA1AlertController.stop(this@ThreeEndA1AlertService, activeOwnerKey, false)
                        releaseServiceWakeLock()
                        detachForeground()
                        activeOwnerKey = ""
                    }
                    val notification = ThreeEndReminderNotification.build(
                        context = this,
                        notificationId = notificationId,
                        ownerKey = ownerKey,
                        title = title,
                        body = body,
                        stopRequest = stopRequest,
                        plan = plan,
                        foregroundService = true,
                        settingAtMillis = settingAtMillis
                    )
                    ThreeEndStrongReminderCard.retireOthers(this, notificationId)
                    startForeground(notificationId, notification)
                    // The instance key and the companion running fields are set together after
                    // startForeground, so stop and stopIfMatches can see this delivery.
                    activeOwnerKey = presentationOwnerKey
                    runningOwnerKey = presentationOwnerKey
                    runningDeliveryToken = deliveryToken
                    acquireServiceWakeLock(presentationOwnerKey)

                    // This is true only when vibration was requested and the device reports a
                    // vibrator.
                    val vibrationStarted = vibrationEnabled && startVibration()

                    // 声音或震动结束后收尾：仅当本次展示仍是当前展示时才执行。
                    val finished = {
                        if (activeOwnerKey == presentationOwnerKey) {
                            // The application context is captured so the deferred tasks do not
                            // depend on this service instance.
                            val appContext = applicationContext
                            // When the stop request has a presentationId, the whole batch is
                            // completed. Otherwise only this owner key and delivery token are
                            // acknowledged.
                            val completePresentation: () -> Unit = if (!stopRequest.presentationId.isNullOrBlank()) {
                                { ThreeEndEstablishedReminderRuntime.completePresentationBatch(appContext, stopRequest) }
                            } else {
                                {
                                    ThreeEndEstablishedReminderReceiver.acknowledgePresentation(
                                        appContext,
                                        ownerKey,
                                        deliveryToken
                                    )
                                }
                            }
                            // Clearing the key first makes any later call of finished a no-op,
                            // since activeOwnerKey no longer matches.
                            activeOwnerKey = ""
                            runningOwnerKey = ""
                            runningDeliveryToken = ""
                            stopVibration()
                            releaseServiceWakeLock()
                            // The notification stays visible when notifications are enabled and is
                            // removed otherwise.
                            detachForeground(removeNotification = !notificationEnabled)
                            // stopSelf(startId) is passed as afterOnMain, so the service stops
                            // only after the completion task is handed to the worker.
                            ThreeEndReminderPresentationWorker.execute(
                                context = appContext,
                                stage = "complete_presentation",
                                task = completePresentation,
                                afterOnMain = { stopSelf(startId) }
                            )
                        }
                    }

                    val soundStarted = if (soundEnabled) {
                        // The controller gets the remaining effect time and calls finished when
                        // the sound ends. Its Boolean result says whether sound actually began.
                        ThreeEndA1AlertController.start(
                            context = this@ThreeEndA1AlertService,
                            ownerKey = presentationOwnerKey,
                            remainingEffectMillis = remainingEffectMillis,
                            finished = finished
                        )
                    } else {
                        false
                    }
                    // The triggered effect is recorded only when at least one effect actually
                    // started.
                    if (soundStarted || vibrationStarted) {
                        val appContext = applicationContext
                        ThreeEndReminderPresentationWorker.execute(
                            context = appContext,
                            stage = "record_triggered",
                            task = {
                                ThreeEndEstablishedReminderRuntime.recordTriggeredEffect(appContext, stopRequest)
                            }
                        )
                    }
                    // With vibration alone, no sound callback exists, so finished is posted after
                    // VIBRATION_TOTAL_MILLIS (880 ms). This happens even if the device had no
                    // vibrator and vibrationStarted is false.
                    if (!soundEnabled && vibrationEnabled) {
                        Handler(mainLooper).postDelayed(
                            finished,
                            VIBRATION_TOTAL_MILLIS
                        )
                    }
                    // Sound failed to start, or neither sound nor vibration was requested. If sound
                    // was requested, the delivery is retried or marked unavailable. If it was never
                    // requested, the delivery is acknowledged at once.
                    if (!soundStarted && (soundEnabled || !vibrationEnabled)) {
                        // Example: sound off and vibration off gives an immediate acknowledgement
                        // here. Sound on but failing to start takes the retry or unavailable
                        // branch. Sound off with vibration on never enters this block.
                        activeOwnerKey = ""
                        runningOwnerKey = ""
                        runningDeliveryToken = ""
                        stopVibration()
                        releaseServiceWakeLock()
                        detachForeground(removeNotification = !notificationEnabled)
                        // After leaving the foreground, the same notification is posted again
                        // under the same id, so it stays as an ordinary notification.
                        if (notificationEnabled) {
                            getSystemService(NotificationManager::class.java)
                                ?.notify(notificationId, notification)
                        }
                        if (soundEnabled) {
                            if (!stopRequest.presentationId.isNullOrBlank()) {
                                ThreeEndEstablishedReminderRuntime.markPresentationUnavailableBatch(
                                    this,
                                    stopRequest
                                )
                            } else {
                                ThreeEndEstablishedReminderReceiver.retryPresentation(
                                    this,
                                    ownerKey,
                                    deliveryToken
                                )
                            }
                        } else {
                            ThreeEndEstablishedReminderReceiver.acknowledgePresentation(
                                this,
                                ownerKey,
                                deliveryToken
                            )
                        }
                        stopSelf(startId)
                    }
                }
            }.onFailure {
                // The teardown runs only if this presentation had already become active. A failure
                // before startForeground only reports and stops if idle.
                if (activeOwnerKey == presentationOwnerKey) {
                    ThreeEndA1AlertController.stop(this, presentationOwnerKey, false)
                    activeOwnerKey = ""
                    releaseServiceWakeLock()
                }
                if (!stopRequest.presentationId.isNullOrBlank()) {
                    ThreeEndEstablishedReminderRuntime.markPresentationUnavailableBatch(this, stopRequest)
                } else {
                    ThreeEndEstablishedReminderReceiver.retryPresentation(this, ownerKey, deliveryToken)
                }
                stopIfIdle(startId)
            }
            return START_NOT_STICKY
        } finally {
            // Logging is wrapped so it cannot throw out of the finally block and replace the
            // returned value.
            runCatching {
                Log.i("C483Ring", "main stage=onStartCommand ms=${SystemClock.elapsedRealtime() - onStartBegan}")
            }
        }
    }

    /**
     * The key is read and cleared before the sound is stopped, so a finished callback arriving
     * later finds no match.
     */
    override fun onDestroy() {
        val ownerKey = activeOwnerKey
        activeOwnerKey = ""
        runningOwnerKey = ""
        runningDeliveryToken = ""
        if (ownerKey.isNotBlank()) ThreeEndA1AlertController.stop(this, ownerKey, false)
        releaseServiceWakeLock()
        stopVibration()
        super.onDestroy()
    }

    private fun acquireServiceWakeLock(ownerKey: String) {
        // The tag carries the owner key's hashCode. The lock is not reference counted, so one
        // release frees it, and the timed acquire expires by itself after
        // SERVICE_WAKE_LOCK_MILLIS.
        val lock = getSystemService(PowerManager::class.java)?.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "$packageName:three-end-a1-${ownerKey.hashCode()}"
        )?.apply {
            setReferenceCounted(false)
            acquire(SERVICE_WAKE_LOCK_MILLIS)
        }
        serviceWakeLock = lock
    }

    private fun releaseServiceWakeLock() {
        // The field is cleared before releasing, and release runs inside runCatching, so repeated
        // or late calls are harmless no-ops.
        val lock = serviceWakeLock
        serviceWakeLock = null
        runCatching { if (lock?.isHeld == true) lock.release() }
    }

    /**
     * This leaves the service running while a presentation is active, so a rejected or stale start
     * cannot end it.
     */
    private fun stopIfIdle(startId: Int) {
        if (activeOwnerKey.isBlank()) stopSelf(startId)
    }

    private fun startVibration(): Boolean {
        val vibrator = getSystemService(Vibrator::class.java) ?: return false
        if (!vibrator.hasVibrator()) return false
        // The pattern is an initial 0 ms delay, then 360 ms on, 160 ms off and 360 ms on. Passing
        // -1 as the repeat index plays it once.
        val pattern = longArrayOf(0L, 360L, 160L, 360L)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(pattern, -1)
        }
        return true
    }

    private fun stopVibration() {
        getSystemService(Vibrator::class.java)?.cancel()
    }

    private fun detachForeground(
        removeNotification: Boolean = false
    ) {
        // DETACH keeps the notification shown after leaving the foreground, while REMOVE dismisses
        // it.
        stopForeground(if (removeNotification) STOP_FOREGROUND_REMOVE else STOP_FOREGROUND_DETACH)
    }

    companion object {
        private const val EXTRA_OWNER_KEY = "ownerKey"
        private const val EXTRA_PRESENTATION_OWNER_KEY = "presentationOwnerKey"
        private const val EXTRA_NOTIFICATION_ID = "notificationId"
        private const val EXTRA_DELIVERY_TOKEN = "deliveryToken"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_BODY = "body"
        private const val EXTRA_SETTING_AT = "settingAtMillis"
        private const val EXTRA_SOUND_ENABLED = "soundEnabled"
        private const val EXTRA_VIBRATION_ENABLED = "vibrationEnabled"
        private const val EXTRA_NOTIFICATION_ENABLED = "notificationEnabled"
        private const val EXTRA_SCREEN_WAKE_ENABLED = "screenWakeEnabled"
        /**
         * This equals 880 ms, the sum of the vibration pattern's segments, and serves as the end
         * time for vibration-only presentations.
         */
        private const val VIBRATION_TOTAL_MILLIS = (360 + 160 + 360).toLong()
        // 只给 CPU 一个有上限的执行窗口。
        private const val SERVICE_WAKE_LOCK_MILLIS = 10_000L
        /**
         * It is volatile because the companion stop functions read it from callers outside the
         * service. It can be written only inside this class.
         */
        @Volatile
        var runningOwnerKey: String = ""
            private set
        @Volatile
        var runningDeliveryToken: String = ""
            private set

        /**
         * The plan flags and the stop request travel as intent extras, and onStartCommand reads
         * them back under the same keys. On Android O and later the service is started as a
         * foreground service.
         */
        internal fun start(
            context: Context,
            ownerKey: String,
            notificationId: Int,
            title: String,
            body: String,
            deliveryToken: String,
            stopRequest: ThreeEndReminderStopRequest,
            plan: ThreeEndReminderPresentationPlan,
            presentationOwnerKey: String = ownerKey,
            settingAtMillis: Long = 0L
        ) {
            val intent = Intent(context, ThreeEndA1AlertService::class.java)
                .putExtra(EXTRA_OWNER_KEY, ownerKey)
                .putExtra(EXTRA_PRESENTATION_OWNER_KEY, presentationOwnerKey)
                .putExtra(EXTRA_NOTIFICATION_ID, notificationId)
                .putExtra(EXTRA_DELIVERY_TOKEN, deliveryToken)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_BODY, body)
                .putExtra(EXTRA_SETTING_AT, settingAtMillis)
                .putExtra(EXTRA_SOUND_ENABLED, plan.sound)
                .putExtra(EXTRA_VIBRATION_ENABLED, plan.vibration)
                .putExtra(EXTRA_NOTIFICATION_ENABLED, plan.notification)
                .putExtra(EXTRA_SCREEN_WAKE_ENABLED, plan.screenWake)
            ThreeEndReminderStopContract.put(intent, stopRequest)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        /**
         * Example: with "a" running, stop(ctx, "b") returns without acting. With nothing running,
         * or with "b" running, it proceeds. A null expectedOwnerKey always proceeds and is passed
         * on to the controller as null.
         */
        fun stop(context: Context, expectedOwnerKey: String? = null) {
            val activeOwnerKey = runningOwnerKey
            if (expectedOwnerKey != null && activeOwnerKey.isNotBlank() && activeOwnerKey != expectedOwnerKey) {
                return
            }
            ThreeEndA1AlertController.stop(context, expectedOwnerKey, false)
            context.getSystemService(Vibrator::class.java)?.cancel()
            runningOwnerKey = ""
            runningDeliveryToken = ""
            context.stopService(Intent(context, ThreeEndA1AlertService::class.java))
        }

        /**
         * Both values must equal the running key and token exactly; presentationId is compared
         * with runningOwnerKey. Returns true only after stopping and cancelling the notification
         * id that the runtime derives from presentationId.
         */
        internal fun stopIfMatches(
            context: Context,
            presentationId: String,
            deliveryToken: String
        ): Boolean {
            if (presentationId.isBlank() || deliveryToken.isBlank()) return false
            if (runningOwnerKey != presentationId || runningDeliveryToken != deliveryToken) return false
            stop(context, expectedOwnerKey = presentationId)
            context.getSystemService(NotificationManager::class.java)
                ?.cancel(ThreeEndEstablishedReminderRuntime.notificationId(presentationId))
            return true
        }
    }

}
