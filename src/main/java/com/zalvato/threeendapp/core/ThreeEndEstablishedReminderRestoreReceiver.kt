/*
 * Restores established reminders after boot, package replacement, clock or timezone changes,
 * exact-alarm permission changes or a retry action. onReceive filters the action, keeps the
 * broadcast alive with goAsync, a wake lock and a deadline, and moves the work to a background
 * executor. Recovery runs first, and restoreForAction runs only when recovery returns true, inside
 * a repair-once wrapper and a state lock. restoreForAction clears released ledger entries, then
 * rebuilds the index from the session's authority binding.
 */
package com.zalvato.threeendapp.core

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Settings
import com.zalvato.threeendapp.core.quiet.A1744QuietHoursNotice
import java.time.OffsetDateTime

class ThreeEndEstablishedReminderRestoreReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action, including a null one, returns before goAsync, so nothing is acquired
        // and nothing needs releasing.
        if (intent.action !in setOf(
                Intent.ACTION_BOOT_COMPLETED,
                Intent.ACTION_MY_PACKAGE_REPLACED,
                Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_TIMEZONE_CHANGED,
                AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED,
                "com.zalvato.threeendapp.action.RETRY_REMINDER_REGISTRATION",
            )
        ) return
        // The pending result stays open after onReceive returns and is completed only through the
        // deadline at the end of the finally block.
        val pendingResult = goAsync()
        val appContext = context.applicationContext
        val wakeLock = acquireReminderWakeLock(appContext, "restore")
        val broadcastDeadline = startReminderBroadcastDeadline("restore", pendingResult)
        ThreeEndEstablishedReminderReceiverExecutor.execute {
            try {
                val lifecycleOwned = ThreeEndReminderActivationCoordinator(appContext).recover()
                if (lifecycleOwned) {
                    ThreeEndReminderIndexRepairOnce.run(appContext) {
                        ThreeEndReminderStateCoordinator.locked {
                            restoreForAction(appContext, intent.action.orEmpty())
                        }
                    }
                }
                // This runs whether or not recovery returned true.
                ThreeEndWatchTakeoverDurability.resumePending(appContext)
            } catch (error: Throwable) {
                // Throwables are reported, not rethrown, so the finally block still runs on the
                // executor thread.
                reportReminderWorkerFailure("restore", error)
            } finally {
                // Runs on success and failure alike, so the wake lock is released and the
                // broadcast completed.
                // Boot and clock changes drop or shift the quiet-hours boundary alarm: set it again.
                A1744QuietHoursNotice.refresh(appContext)
                // This runs before the wake lock is released, so the dispatch is started while the
                // lock is still held.
                ThreeEndReminderExecutionReceiptDispatcher.kick(appContext)
                releaseReminderWakeLock(wakeLock)
                broadcastDeadline.complete()
            }
        }
    }

    /**
     * An empty action matches none of the boot or clock actions, so the automatic-time check never
     * returns early and index.restore is used.
     */
    internal fun restore(context: Context) {
        restoreForAction(context, "")
    }

    internal fun restoreForAction(context: Context, action: String) {
        // Without an authority binding, pending reminders are cancelled and the method stops
        // before it reads the clock or the ledger.
        val authority = ThreeEndSessionStore(context).authorityBinding()
            ?: run {
                ThreeEndEstablishedReminderRuntime.cancelPendingAndRetainTerminal(context)
                return
            }
        val now = OffsetDateTime.now()
        val bootCount = ThreeEndEstablishedReminderRuntime.currentBootCount(context)
        // If the setting cannot be read, automatic time counts as off.
        val automaticTime = runCatching {
            Settings.Global.getInt(context.contentResolver, Settings.Global.AUTO_TIME, 0) == 1
        }.getOrDefault(false)
        // Without automatic time, boot and clock changes are not trusted to re-arm reminders.
        if (!automaticTime && action in setOf(
                Intent.ACTION_BOOT_COMPLETED,
                Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_TIMEZONE_CHANGED,
            )
        ) {
            return
        }
        val ledger = ThreeEndEstablishedReminderLedger(context)
        // Each entry that releasePending returns has its pending reminder cancelled and its alert
        // service stopped before the index is rebuilt.
        ledger.releasePending(now, bootCount).forEach {
            ThreeEndEstablishedReminderRuntime.cancelPending(context, it)
            ThreeEndA1AlertService.stop(context, it.identity)
        }
        val index = ThreeEndReminderEventIndex(context)
        val restored = runCatching {
            // Clock and timezone changes re-anchor the existing events without advancing them, and
            // every other action runs a full restore that is given the ledger's terminal
            // identities.
            if (action == Intent.ACTION_TIME_CHANGED || action == Intent.ACTION_TIMEZONE_CHANGED) {
                index.reanchorWithoutAdvance(
                    authority.origin,
                    authority.userId,
                    now,
                    bootCount,
                )
            } else {
                index.restore(
                    authority.origin,
                    authority.userId,
                    now,
                    bootCount,
                    ledger.terminalIdentities(),
                )
            }
        }.getOrNull()
        // An exception from either index call becomes null here, so the method falls back to
        // cancelling pending reminders.
        if (restored == null) {
            ThreeEndEstablishedReminderRuntime.cancelPendingAndRetainTerminal(context)
            return
        }
        ThreeEndEstablishedReminderRuntime.registerRestoredBucket(context, restored)
    }
}
