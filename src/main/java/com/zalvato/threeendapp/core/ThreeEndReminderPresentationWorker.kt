/*
 * Runs a reminder presentation task through ThreeEndEstablishedReminderReceiverExecutor while
 * holding a wake lock. The lock is taken before queuing and released after the task ends. Failures
 * are passed to reportReminderWorkerFailure rather than thrown. Timing is logged, and an optional
 * callback is then posted to the main thread.
 */
package com.zalvato.threeendapp.core

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

internal object ThreeEndReminderPresentationWorker {
    const val LOG_TAG = "C483Ring"

    fun execute(
        context: Context,
        stage: String,
        task: () -> Unit,
        afterOnMain: (() -> Unit)? = null
    ) {
        val appContext = context.applicationContext
        val wakeLock = acquireReminderWakeLock(
            context = appContext,
            purpose = "presentation-${stage}"
        )
        // Marks when the task was queued; for example, queued at 1000 and started at 1250 with
        // completion at 1400 logs queuedMs=250 ms=150.
        val queuedAt = SystemClock.elapsedRealtime()
        ThreeEndEstablishedReminderReceiverExecutor.execute {
            val startedAt = SystemClock.elapsedRealtime()
            try {
                task()
            } catch (error: Throwable) {
                reportReminderWorkerFailure(
                    stage = "presentation_${stage}",
                    error = error
                )
            } finally {
                // runCatching keeps a logging failure from skipping the wake-lock release below.
                runCatching {
                    Log.i(
                        LOG_TAG,
                        "worker stage=${stage} queuedMs=${startedAt - queuedAt} ms=${SystemClock.elapsedRealtime() - startedAt}"
                    )
                }
                releaseReminderWakeLock(wakeLock)
                // Posted in finally, so afterOnMain runs after release even when the task threw.
                if (afterOnMain != null) Handler(Looper.getMainLooper()).post { afterOnMain() }
            }
        }
    }
}
