/*
 * Shows a simulated alarm for a Command by posting a notification with a confirm action, then
 * either letting a paired watch ring or ringing and vibrating on the phone for RING_MILLIS.
 * present arms a watch item first and asks whether the watch took over. If it did, a takeover
 * monitor finishes the command when the watch stops or ends. Otherwise startRing plays sound and
 * vibration and posts a main-looper timer that finishes the command. Local ringtones and timers
 * are kept per commandId in shared maps, and stop clears both entries for one id.
 */
package com.zalvato.threeendapp.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator

import com.zalvato.threeendapp.core.ThreeEndSimulationCommandAdapter.Command
import com.zalvato.threeendapp.core.quiet.ThreeEndQuietSkip
import com.zalvato.threeendapp.core.watch.ThreeEndWatchSu3
import com.zalvato.threeendapp.core.watch.ThreeEndWatchTakeoverMonitor

object ThreeEndSimulationPresenter {
    const val CHANNEL = "three_end_simulation_v1"
    /**
     * Serves as the remaining time handed to the watch item and as the delay before the local
     * timer finishes the command.
     */
    const val RING_MILLIS = 15_000L
    const val ACTION_CONFIRM = "com.zalvato.threeendapp.action.SIMULATION_CONFIRM"
    const val EXTRA_COMMAND_ID = "commandId"
    private val handler = Handler(Looper.getMainLooper())
    private val timers = HashMap<String, Runnable>()
    private val ringing = HashMap<String, Ringtone>()

    @Synchronized
    fun present(context: Context, command: Command): Boolean {
        val app = context.applicationContext
        // Returns false without posting anything when the quiet check reports a skip for this
        // command.
        if (ThreeEndQuietSkip.skipIfQuiet(app, quietSkipped(command))) return false
        val manager = app.getSystemService(NotificationManager::class.java) ?: return false
        val warmRing = ThreeEndWatchSu3.armItem(
            commandId = command.commandId,
            contentHash = command.contentHash,
            title = command.displayTitle(),
            body = command.displayBody(),
            sound = true,
            vibration = true,
            remainingMillis = RING_MILLIS
        )
        // Decides whether the watch rings instead of the phone, which picks the monitor branch or
        // the local ring branch below.
        val ringOnWatch = ThreeEndWatchSu3.watchTookOver(
            app,
            warmRing,
            command.commandId,
            command.contentHash
        )
        return try {
            ensureChannel(manager)
            // The request code and the notification id are both commandId.hashCode(), so
            // presenting the same id again replaces its notification and updates the pending
            // intent extras.
            val confirm = PendingIntent.getBroadcast(app, command.commandId.hashCode(),
                Intent(app, ThreeEndSimulationActionReceiver::class.java).setAction(ACTION_CONFIRM).putExtra(EXTRA_COMMAND_ID, command.commandId),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            // Below API 26 there are no channels, so urgency is set through the builder's
            // priority; on 26 and above the HIGH importance channel applies.
            val builder = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(app, CHANNEL) else @Suppress("DEPRECATION") Notification.Builder(app).setPriority(Notification.PRIORITY_MAX)
            val notification = builder.setSmallIcon(app.applicationInfo.icon).setContentTitle(command.displayTitle()).setContentText(command.displayBody()).setStyle(Notification.BigTextStyle().bigText(command.displayBody())).setCategory(Notification.CATEGORY_ALARM).setAutoCancel(true).addAction(0, "确认（模拟）", confirm).build()
            manager.notify(command.commandId.hashCode(), notification)
            // Both watch callbacks forget the watch item and finish with STOPPED.
            if (ringOnWatch) {
                ThreeEndWatchTakeoverMonitor.start(
                    context = app,
                    item = warmRing,
                    onStopped = {
                        ThreeEndWatchSu3.forget(app, command.commandId, command.contentHash)
                        ThreeEndSimulationRuntime.finish(
                            app,
                            command.commandId,
                            ThreeEndSu3CommandAdapter.ReceiptState.STOPPED
                        )
                    },
                    onEnded = {
                        ThreeEndWatchSu3.forget(app, command.commandId, command.contentHash)
                        ThreeEndSimulationRuntime.finish(
                            app,
                            command.commandId,
                            ThreeEndSu3CommandAdapter.ReceiptState.STOPPED
                        )
                    }
                )
            } else {
                startRing(app, command.commandId)
            }
            true
        } catch (_: Throwable) { false }
    }
    /**
     * The reminder time is the command's issue wall time converted to epoch milliseconds.
     */
    internal fun quietSkipped(command: Command): ThreeEndQuietSkip.Skipped = ThreeEndQuietSkip.Skipped(
        reminderId = command.commandId,
        remindAtMs = command.issuedAtWall.toInstant().toEpochMilli(),
        title = command.displayTitle(),
        body = command.displayBody()
    )
    @Synchronized
    fun stop(commandId: String) {
        // Cancelling the callback keeps a pending timer from finishing the command later, and
        // runCatching lets the map entry be dropped even if stopping the ringtone throws.
        timers.remove(commandId)?.let(handler::removeCallbacks)
        ringing.remove(commandId)?.let { runCatching { it.stop() } }
    }
    private fun startRing(app: Context, commandId: String) {
        // Clears any older ringtone or timer for the same id, so a repeated present does not leave
        // two rings running.
        stop(commandId)
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        // When no alarm ringtone is available there is no sound, but vibration and the finish
        // timer still run.
        RingtoneManager.getRingtone(app, uri)?.let {
            it.audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
            it.play()
            ringing[commandId] = it
        }
        val vibrator = app.getSystemService(Vibrator::class.java)?.takeIf(Vibrator::hasVibrator)
        if (vibrator != null) {
            // Waits 0 ms, vibrates 360 ms, pauses 160 ms and vibrates 360 ms again; index -1 means
            // the pattern plays once.
            val pattern = longArrayOf(0, 360, 160, 360)
            if (Build.VERSION.SDK_INT >= 26) vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1)) else @Suppress("DEPRECATION") vibrator.vibrate(pattern, -1)
        }
        // finish runs on a new thread rather than the main looper, and it calls stop, which
        // removes this task and halts the ringtone.
        val task = Runnable {
            Thread {
                ThreeEndSimulationRuntime.finish(
                    app,
                    commandId,
                    ThreeEndSu3CommandAdapter.ReceiptState.STOPPED
                )
            }.start()
        }
        timers[commandId] = task
        handler.postDelayed(task, RING_MILLIS)
    }
    private fun ensureChannel(manager: NotificationManager) {
        // Creates the channel only once and only where channels exist.
        if (Build.VERSION.SDK_INT < 26 || manager.getNotificationChannel(CHANNEL) != null) return
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "模拟提醒（测试）", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "仅用于服务端设置时间系统的模拟测试，不是真实提醒"
            // The channel has no sound or vibration of its own; those come from startRing or from
            // the watch.
            setSound(null, null)
            enableVibration(false)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        })
    }
}
