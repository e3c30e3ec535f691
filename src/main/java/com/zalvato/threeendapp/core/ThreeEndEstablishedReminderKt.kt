/*
 * Helpers for reminder broadcasts: a sanitized failure log, a main-looper deadline that finishes a
 * pending broadcast result, and a partial wake lock that expires after 60 seconds even if never
 * released.
 */
package com.zalvato.threeendapp.core

import android.content.BroadcastReceiver
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log

internal fun reportReminderWorkerFailure(stage: String, error: Throwable) {
    // Keeps at most 160 characters and turns anything other than letters, digits, underscore, dot,
    // colon or hyphen into an underscore; a blank result falls back to the exception class name.
    val rawReason = error.message.orEmpty().take(160).replace(Regex("[^A-Za-z0-9_.:-]"), "_")
    Log.e("ThreeEndReminder", "worker_failed:$stage:${rawReason.ifBlank { error::class.java.simpleName }}")
}

internal fun startReminderBroadcastDeadline(stage: String, pendingResult: BroadcastReceiver.PendingResult): ThreeEndBroadcastDeadline =
    ThreeEndBroadcastDeadline.start(
        finish = pendingResult::finish,
        schedule = { delayMillis, action -> Handler(Looper.getMainLooper()).postDelayed({ action() }, delayMillis) },
        onDeadline = { Log.w("ThreeEndReminder", "broadcast_finished_by_deadline:$stage") }
    )

/**
 * Returns null when the service is missing or creation or acquiring throws.
 */
internal fun acquireReminderWakeLock(context: Context, purpose: String): PowerManager.WakeLock? =
    runCatching {
        val powerManager = context.getSystemService(PowerManager::class.java)
        @Suppress("DEPRECATION")
        powerManager
            ?.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "${context.packageName}:three-end-reminder-$purpose"
            )
            ?.apply {
                // Not reference counted, so one release frees it.
                setReferenceCounted(false)
                acquire(RECEIVER_WAKE_LOCK_MILLIS)
            }
    }.getOrNull()

internal fun releaseReminderWakeLock(wakeLock: PowerManager.WakeLock?) {
    runCatching {
        // A null lock is skipped, and any error from the check or release is swallowed.
        if (wakeLock?.isHeld == true) {
            wakeLock.release()
        }
    }
}

internal const val RECEIVER_WAKE_LOCK_MILLIS = 60_000L
