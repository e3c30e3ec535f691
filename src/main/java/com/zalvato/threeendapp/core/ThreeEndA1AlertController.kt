/*
 * Plays the selected A1 tone from a single shared object, one owner at a time. Each start first
 * stops any current playback, then opens one DND alert-sound count and plays. A main-looper timer
 * later stops the tone, tagged with the owner key. The state lives in plain fields with no
 * locking.
 */
package com.zalvato.threeendapp.core

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper

object ThreeEndA1AlertController {
    // 正常状态 A1 的播放上限。
    private const val NORMAL_A1_MILLIS: Long = 4_000L
    private val handler = Handler(Looper.getMainLooper())
    private var player: MediaPlayer? = null
    private var stopRunnable: Runnable? = null
    private var onFinished: (() -> Unit)? = null
    private var activeOwnerKey: String = ""

    fun start(
        context: Context,
        ownerKey: String,
        remainingEffectMillis: Long,
        finished: (() -> Unit)? = null
    ): Boolean {
        // The default notifyFinished is true, so the previous owner's callback runs even when this
        // start then returns false.
        stop(context)
        if (ownerKey.isBlank() || !ThreeEndA1ToneSettings.isA1ChainEnabled() || !ThreeEndA1ToneSettings.isSoundEnabled(context)) {
            return false
        }
        if (remainingEffectMillis <= 0L) return false

        val applicationContext = context.applicationContext
        val selectedTone = ThreeEndA1ToneSettings.selectedChoice(context)

        // 先纳入 DND 音频计数；播放器创建或启动失败时立刻归还，绝不留下无效计数。
        ThreeEndWatchDndGuard.beginAlertSound(applicationContext)
        val startedPlayer = runCatching { newPlayer(applicationContext, selectedTone.rawResourceId) }
            .mapCatching { useForStart ->
                player = useForStart
                useForStart.start()
                true
            }
            .getOrElse { false }
        if (!startedPlayer) {
            release(player)
            player = null
            ThreeEndWatchDndGuard.endAlertSound(applicationContext)
            return false
        }
        activeOwnerKey = ownerKey
        onFinished = finished

        val runnable = Runnable { stop(applicationContext, expectedOwnerKey = ownerKey) }
        stopRunnable = runnable
        // The delay is the shorter of 4,000 ms and the remaining time, with 1 ms as the floor. For
        // example, 1,500 remaining gives 1,500 ms and 10,000 remaining gives 4,000 ms.
        handler.postDelayed(runnable, minOf(NORMAL_A1_MILLIS, remainingEffectMillis).coerceAtLeast(1L))
        return true
    }

    fun stop(context: Context, expectedOwnerKey: String? = null, notifyFinished: Boolean = true): Boolean {
        // A timer whose owner has since been replaced returns false here and leaves the newer
        // playback untouched.
        if (expectedOwnerKey != null && expectedOwnerKey != activeOwnerKey) return false
        stopRunnable?.let(handler::removeCallbacks)
        stopRunnable = null
        release(player)
        player = null
        activeOwnerKey = ""
        ThreeEndWatchDndGuard.endAlertSound(context)
        // The callback is cleared before it is invoked, so a callback that calls start or stop
        // cannot run a second time.
        val callback = onFinished.takeIf { notifyFinished }
        onFinished = null
        callback?.invoke()
        return true
    }

}
