/*
 * Schedules a retry of reminder registration in two ways: a wake-up alarm that broadcasts a
 * transaction id and token to the restore receiver, and a delayed in-process task that runs the
 * activation coordinator's recovery. The lock, pending future and executor live in the companion,
 * and the alarm uses one fixed request code, so every driver instance in the process replaces or
 * cancels the same retry. cancel clears both paths together under the lock.
 */
package com.zalvato.threeendapp.core

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.provider.Settings
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/** Provides a retry wakeup through AlarmManager and an in-process scheduler without retaining Activity or Service state. */
internal class ThreeEndReminderAndroidRetryDriver(
    private val app: Context,
) : ThreeEndReminderRetryDriverPort {
    /**
     * Settings.Global.getInt throws when the setting is absent, so callers get -1 instead of an
     * exception.
     */
    override fun bootCount(): Int =
        runCatching { Settings.Global.getInt(app.contentResolver, Settings.Global.BOOT_COUNT) }
            .getOrDefault(-1)

    override fun armSystem(
        transactionId: String,
        token: String,
        atEpochMillis: Long,
    ): Boolean {
        // Returns false, with nothing scheduled, when either the alarm service or the
        // PendingIntent is unavailable.
        val manager = app.getSystemService(AlarmManager::class.java) ?: return false
        // FLAG_UPDATE_CURRENT rewrites the extras on the existing PendingIntent, so arming again
        // replaces the earlier transaction id and token instead of adding a second alarm.
        val pending = pending(PendingIntent.FLAG_UPDATE_CURRENT, transactionId, token) ?: return false
        // The alarm may fire even while the device is idle, but its timing is not exact.
        manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atEpochMillis, pending)
        return true
    }

    override fun armProcess(delayMillis: Long) {
        synchronized(LOCK) {
            // cancel(false) drops a retry that has not started yet but lets a running recover
            // finish, so at most one delayed retry is waiting.
            processRetry?.cancel(false)
            processRetry =
                EXECUTOR.schedule(
                    {
                        // If recover throws, the failure is discarded and this code does not
                        // schedule another retry.
                        runCatching {
                            ThreeEndReminderActivationCoordinator(app).recover()
                        }
                    },
                    delayMillis,
                    TimeUnit.MILLISECONDS,
                )
        }
    }

    override fun cancel() {
        synchronized(LOCK) {
            // FLAG_NO_CREATE only looks up an existing intent. The empty extras still match
            // because PendingIntent lookup ignores extras.
            val pending =
                pending(
                    PendingIntent.FLAG_NO_CREATE,
                    transactionId = "",
                    token = "",
                )
            if (pending != null) {
                app.getSystemService(AlarmManager::class.java)?.cancel(pending)
                // Cancelling the PendingIntent itself makes later FLAG_NO_CREATE lookups return
                // null until armSystem runs again.
                pending.cancel()
            }
            processRetry?.cancel(false)
            processRetry = null
        }
    }

    /**
     * The identity comes from REQUEST_CODE plus the action, component and package. Only updateFlag
     * and the extras vary between callers.
     */
    private fun pending(
        updateFlag: Int,
        transactionId: String,
        token: String,
    ): PendingIntent? =
        PendingIntent.getBroadcast(
            app,
            REQUEST_CODE,
            Intent(app, ThreeEndEstablishedReminderRestoreReceiver::class.java)
                .setAction("com.zalvato.threeendapp.action.RETRY_REMINDER_REGISTRATION")
                .setPackage(app.packageName)
                .putExtra("activationTransactionId", transactionId)
                .putExtra("retryToken", token),
            PendingIntent.FLAG_IMMUTABLE or updateFlag,
        )

    private companion object {
        const val REQUEST_CODE = 483764
        val LOCK = Any()
        // Written only under LOCK. Volatile keeps the latest value visible to other threads.
        @Volatile private var processRetry: ScheduledFuture<*>? = null
        // A single daemon thread runs retries one at a time and does not keep the process alive.
        val EXECUTOR: ScheduledExecutorService =
            Executors.newSingleThreadScheduledExecutor { runnable ->
                Thread(runnable, "three-end-reminder-registration-retry")
                    .apply { isDaemon = true }
            }
    }
}
