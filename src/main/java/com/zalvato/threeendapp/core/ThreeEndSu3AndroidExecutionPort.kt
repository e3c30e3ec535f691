/*
 * Runs SU3 commands on Android. Each command goes through the bridge client, which calls back into
 * the phone presentation here. That presentation first tries to hand the command to a linked
 * watch; otherwise it starts sound, vibration and a notification for the remaining ring budget. A
 * process-wide ACTIVE map, keyed by commandId and full contentHash, records commands that started
 * at least one phone channel, so notification actions and stop callbacks can find the owning port.
 * Stopping tears down every channel, records a STOPPED or CONFIRMED terminal receipt and drops the
 * map entry; most entry points prune expired entries first.
 */
package com.zalvato.threeendapp.core

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import com.zalvato.threeendapp.R
import com.zalvato.threeendapp.core.quiet.ThreeEndQuietSkip
import com.zalvato.threeendapp.core.watch.ThreeEndWatchSu3
import com.zalvato.threeendapp.core.watch.ThreeEndWatchTakeoverMonitor
import com.zalvato.threeendapp.core.watch.WatchReminderHandoffContract
import java.time.OffsetDateTime
import java.time.ZoneOffset

/** Android SU3 execution port: presents commands on the phone or hands them over to a linked watch. */
class ThreeEndSu3AndroidExecutionPort(
    context: Context,
    private val onReceipt: (ThreeEndSu3CommandAdapter.Receipt) -> Unit
) : ThreeEndSu3ExecutionPort {
    /**
     * The application context is stored rather than the caller's, because presentation and stop
     * callbacks may run long after the passed-in context is gone.
     */
    private val app = context.applicationContext

    /**
     * Prunes expired entries, then lets the bridge client decide routing; the bridge gets
     * presentPhone as its phone path, and its Boolean result is returned unchanged.
     */
    override fun execute(command: ThreeEndSu3CommandAdapter.Command): Boolean {
        pruneExpiredActive()
        return ThreeEndA483BridgeClient.dispatch(
            context = app,
            command = command,
            onReceipt = onReceipt,
            onPhone = ::presentPhone
        )
    }

    /**
     * Recovery after restart is delegated to the bridge with the expected user id; recovered
     * commands resume either on the phone (presentPhone) or on a networked watch
     * (resumeNetworkWatch).
     */
    internal fun recover(expectedUserId: String) {
        ThreeEndA483BridgeClient.recover(
            context = app,
            expectedUserId = expectedUserId,
            onReceipt = onReceipt,
            onPhone = ::presentPhone,
            onNetworkWatch = ::resumeNetworkWatch
        )
    }

    /**
     * The first callback closes the durable record as STOPPED (confirmed = false); the second
     * falls back to a phone-only presentation of the same command.
     */
    internal fun resumeNetworkWatch(command: ThreeEndSu3CommandAdapter.Command) {
        ThreeEndWatchSu3.resumeAfterRestart(
            app,
            command.commandId,
            command.contentHash,
            { stopDurable(app, command.commandId, command.contentHash, confirmed = false, onReceipt = onReceipt) },
            { presentPhoneOnly(command) }
        )
    }

    /**
     * Same guards as presentPhone but never attempts a watch handoff, so all phone channels are
     * started directly.
     */
    internal fun presentPhoneOnly(command: ThreeEndSu3CommandAdapter.Command): Set<ThreeEndSu3DurableState.PhoneChannel> {
        pruneExpiredActive()
        // Owner format: commandId "c1" with hash "abcdef0123456789" gives "su3:c1:abcdef012345".
        // stopPhone rebuilds it identically, and its hashCode is the notification id, so both must
        // stay in step.
        val owner = "su3:${command.commandId}:${command.contentHash.take(12)}"
        val ringBudget = ThreeEndSu3ExpiryClock.ringBudgetMillis(app, command.issuedAt, command.expiresAt)
        // A zero or negative budget means the command has no time left to ring, so no channel is
        // started and an empty set is returned.
        if (ringBudget <= 0L) return emptySet()
        // When quiet skipping applies, the skip is recorded with the command's details and nothing
        // is presented.
        if (ThreeEndQuietSkip.skipIfQuiet(app, quietSkipped(command))) return emptySet()
        return startPhoneChannels(command, owner, ringBudget)
    }

    /**
     * Returns true only for a Claimed or Duplicate claim; it returns false when the response
     * carries no takeover evidence or the durable claim throws, since runCatching turns the
     * exception into null.
     */
    private fun recordWatchExecutor(
        command: ThreeEndSu3CommandAdapter.Command,
        response: WatchReminderHandoffContract.Response,
        effectEndEpochMillis: Long
    ): Boolean {
        val evidence = ThreeEndWatchSu3.takeoverEvidence(response) ?: return false
        val claim = runCatching {
            ThreeEndSu3DurableState.claimNetworkWatch(
                app,
                command,
                ThreeEndSu3DurableState.NetworkWatchTakeover(evidence, effectEndEpochMillis),
                OffsetDateTime.now(ZoneOffset.UTC)
            )
        }.getOrNull()
        (claim as? ThreeEndSu3DurableState.ClaimResult.Claimed)?.receipt?.let(onReceipt)
        return claim is ThreeEndSu3DurableState.ClaimResult.Claimed || claim == ThreeEndSu3DurableState.ClaimResult.Duplicate
    }

    internal fun presentPhone(command: ThreeEndSu3CommandAdapter.Command): Set<ThreeEndSu3DurableState.PhoneChannel> {
        pruneExpiredActive()
        val owner = "su3:${command.commandId}:${command.contentHash.take(12)}"
        val ringBudget = ThreeEndSu3ExpiryClock.ringBudgetMillis(app, command.issuedAt, command.expiresAt)
        if (ringBudget <= 0L) return emptySet()
        if (ThreeEndQuietSkip.skipIfQuiet(app, quietSkipped(command))) return emptySet()
        val watchItem = ThreeEndWatchSu3.armItem(
            commandId = command.commandId,
            contentHash = command.contentHash,
            title = command.title,
            body = command.body,
            sound = command.sound,
            vibration = command.vibration,
            remainingMillis = ringBudget
        )
        // A non-null takeover response means the watch now rings; a null response falls through to
        // the full phone channels below.
        ThreeEndWatchSu3.takeOver(app, watchItem, command.commandId, command.contentHash)?.let { response ->
            recordWatchExecutor(command, response, watchItem.effectEndMillis)
            val active = mutableSetOf<ThreeEndSu3DurableState.PhoneChannel>()
            // While the watch rings, the phone posts only a notification without screen wake, and
            // sound and vibration are left to the watch. An exception while posting counts as not
            // posted.
            if (command.notification && runCatching { postPhoneNotification(command, owner, screenWake = false) }.getOrDefault(false)) {
                active += ThreeEndSu3DurableState.PhoneChannel.NOTIFICATION
            }
            // The command enters ACTIVE only if the notification was posted, so stopExact can
            // reach it only in that case.
            if (active.isNotEmpty()) synchronized(ACTIVE) { ACTIVE[key(command)] = Active(command, owner, this) }
            // When the watch reports that it stopped, its record is forgotten and the durable
            // state is closed as STOPPED. A normal end triggers nothing here.
            ThreeEndWatchTakeoverMonitor.start(
                context = app,
                item = watchItem,
                onStopped = {
                    ThreeEndWatchSu3.forget(app, command.commandId, command.contentHash)
                    stopDurable(app, command.commandId, command.contentHash, confirmed = false, onReceipt = onReceipt)
                },
                onEnded = {}
            )
            return active
        }
        return startPhoneChannels(command, owner, ringBudget)
    }

    private fun startPhoneChannels(
        command: ThreeEndSu3CommandAdapter.Command,
        owner: String,
        ringBudget: Long
    ): Set<ThreeEndSu3DurableState.PhoneChannel> {
        // The starter adapts the phone's primitives. ThreeEndSu3PhonePresentation.start chooses
        // which of them to call and returns the channels that actually started.
        val active = ThreeEndSu3PhonePresentation.start(
            command = command,
            starter = object : ThreeEndSu3PhoneChannelStarter {
                override fun startSound(): Boolean =
                    ThreeEndA1AlertController.start(app, owner, ringBudget)

                override fun startVibration(): Boolean {
                    val vibrator = app.getSystemService(Vibrator::class.java) ?: return false
                    if (!vibrator.hasVibrator()) return false
                    // Waveform: 0 ms delay, 360 ms on, 160 ms off, 360 ms on. Repeat index -1
                    // plays it once, 880 ms in total.
                    val pattern = longArrayOf(0L, 360L, 160L, 360L)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))
                    } else {
                        @Suppress("DEPRECATION")
                        vibrator.vibrate(pattern, -1)
                    }
                    return true
                }

                override fun postNotification(screenWake: Boolean): Boolean =
                    postPhoneNotification(command, owner, screenWake)
            }
        )
        // Registered only when some channel started, so an empty result leaves nothing for
        // stopExact to find.
        if (active.isNotEmpty()) synchronized(ACTIVE) { ACTIVE[key(command)] = Active(command, owner, this) }
        return active
    }

    /**
     * Uses issuedAt, converted to epoch milliseconds, as the reminder time recorded for a quiet
     * skip.
     */
    internal fun quietSkipped(command: ThreeEndSu3CommandAdapter.Command) =
        ThreeEndQuietSkip.Skipped(
            reminderId = command.commandId,
            remindAtMs = command.issuedAt.toInstant().toEpochMilli(),
            title = command.title,
            body = command.body
        )

    private fun postPhoneNotification(
        command: ThreeEndSu3CommandAdapter.Command,
        owner: String,
        screenWake: Boolean
    ): Boolean {
        // Returns false without posting when the notification setup is not ready for the requested
        // wake mode or no NotificationManager is available.
        if (!ThreeEndReminderNotification.isReady(app, screenWake = screenWake)) return false
        val manager = app.getSystemService(NotificationManager::class.java) ?: return false
        val channel = if (screenWake) "three_end_strong_reminder_wake_v1"
        else "three_end_strong_reminder_no_wake_v3"
        // Auto-cancel is off so tapping the notification doesn't dismiss it, and only-alert-once
        // stops a repost under the same id from alerting again. The two actions broadcast stop and
        // confirm for this command.
        val builder = (
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(app, channel)
            else @Suppress("DEPRECATION") Notification.Builder(app)
            )
            .setSmallIcon(R.drawable.ic_three_end)
            .setContentTitle(command.title)
            .setContentText(command.body)
            .setCategory(Notification.CATEGORY_ALARM)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .addAction(0, "停止", stopIntent(app, command))
            .addAction(0, "确认", confirmIntent(app, command))
        // Only the screen-wake variant attaches the full-screen alarm intent.
        if (screenWake) builder.setFullScreenIntent(ThreeEndReminderNotification.alarmClockPendingIntent(app), true)
        // The id comes from owner.hashCode(), the same id stopPhone cancels.
        manager.notify(owner.hashCode(), builder.build())
        return true
    }

    /**
     * RECEIVED and RINGING are not terminal and produce no receipt. STOPPED and CONFIRMED write
     * the terminal state and forward its receipt when one is returned.
     */
    override fun acknowledge(command: ThreeEndSu3CommandAdapter.Command, state: ThreeEndSu3CommandAdapter.ReceiptState) {
        val receipt = when (state) {
            ThreeEndSu3CommandAdapter.ReceiptState.RECEIVED,
            ThreeEndSu3CommandAdapter.ReceiptState.RINGING -> null
            ThreeEndSu3CommandAdapter.ReceiptState.STOPPED,
            ThreeEndSu3CommandAdapter.ReceiptState.CONFIRMED ->
                ThreeEndSu3DurableState.terminalAndEnqueue(app, command, state)
        }
        receipt?.let(onReceipt)
    }

    /**
     * Instance-level stop reached through stopExact. stopPhone performs the full teardown and map
     * removal.
     */
    private fun stop(command: ThreeEndSu3CommandAdapter.Command, confirmed: Boolean) {
        stopPhone(app, command, confirmed, onReceipt)
        synchronized(ACTIVE) { ACTIVE.remove(key(command)) }
    }

    private data class Active(
        val command: ThreeEndSu3CommandAdapter.Command,
        val owner: String,
        val port: ThreeEndSu3AndroidExecutionPort
    )

    companion object {
        /**
         * Shared by every port instance in the process and guarded by synchronizing on the map
         * itself. Insertion order is kept.
         */
        private val ACTIVE = linkedMapOf<String, Active>()

        /**
         * Uses the full content hash, unlike the 12-character prefix in the owner string.
         */
        private fun key(command: ThreeEndSu3CommandAdapter.Command) =
            "${command.commandId}:${command.contentHash}"

        private fun pruneExpiredActive() {
            val now = ThreeEndSu3ExpiryClock.decisionTime(null)
            synchronized(ACTIVE) {
                // Drops entries whose expiresAt is at or before the decision time, not only
                // strictly past it.
                ACTIVE.entries.removeAll { !it.value.command.expiresAt.isAfter(now) }
            }
        }

        /**
         * Request code is commandId.hashCode(); confirm uses that value xor 1 (10 becomes 11), so
         * the two actions get distinct PendingIntents. setPackage restricts delivery to this app,
         * and FLAG_UPDATE_CURRENT refreshes the extras of an existing match.
         */
        private fun stopIntent(context: Context, command: ThreeEndSu3CommandAdapter.Command) =
            PendingIntent.getBroadcast(
                context,
                command.commandId.hashCode(),
                Intent(context, ThreeEndSu3StopReceiver::class.java)
                    .setAction("com.zalvato.threeendapp.action.STOP_SU3_EXECUTION")
                    .setPackage(context.packageName)
                    .putExtra("commandId", command.commandId)
                    .putExtra("contentHash", command.contentHash),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

        private fun confirmIntent(context: Context, command: ThreeEndSu3CommandAdapter.Command) =
            PendingIntent.getBroadcast(
                context,
                command.commandId.hashCode() xor 1,
                Intent(context, ThreeEndSu3StopReceiver::class.java)
                    .setAction("com.zalvato.threeendapp.action.CONFIRM_SU3_EXECUTION")
                    .setPackage(context.packageName)
                    .putExtra("commandId", command.commandId)
                    .putExtra("contentHash", command.contentHash),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

        /**
         * Stops only a command that is still in ACTIVE after pruning and matches on both id and
         * hash. Expired or unknown commands are ignored.
         */
        internal fun stopExact(commandId: String, contentHash: String, confirmed: Boolean) {
            pruneExpiredActive()
            synchronized(ACTIVE) { ACTIVE["$commandId:$contentHash"] }
                ?.takeIf { it.command.contentHash == contentHash }
                ?.let { it.port.stop(it.command, confirmed) }
        }

        /**
         * Looks up the command in durable state and returns silently when none is active for this
         * id and hash. By default the receipt is dropped.
         */
        internal fun stopDurable(
            context: Context,
            commandId: String,
            contentHash: String,
            confirmed: Boolean,
            onReceipt: (ThreeEndSu3CommandAdapter.Receipt) -> Unit = {}
        ) {
            val command = ThreeEndSu3DurableState.active(context, commandId, contentHash) ?: return
            stopPhone(context, command, confirmed, onReceipt)
        }

        /**
         * Teardown order: alert, vibration, watch takeover, notification, then the terminal state,
         * and finally the map entry. The vibrator cancel stops whatever vibration the app is
         * currently running.
         */
        internal fun stopPhone(
            context: Context,
            command: ThreeEndSu3CommandAdapter.Command,
            confirmed: Boolean,
            onReceipt: (ThreeEndSu3CommandAdapter.Receipt) -> Unit
        ) {
            // Must match the owner string built in presentPhone exactly, or the alert stop and
            // notification cancel miss their targets.
            val owner = "su3:${command.commandId}:${command.contentHash.take(12)}"
            ThreeEndA1AlertController.stop(context, owner)
            context.getSystemService(Vibrator::class.java)?.cancel()
            ThreeEndWatchSu3.stopWatchIfTakenOver(context, command.commandId, command.contentHash)
            context.getSystemService(NotificationManager::class.java)?.cancel(owner.hashCode())
            ThreeEndSu3DurableState.terminalAndEnqueue(
                context,
                command,
                if (confirmed) ThreeEndSu3CommandAdapter.ReceiptState.CONFIRMED else ThreeEndSu3CommandAdapter.ReceiptState.STOPPED
            )?.let(onReceipt)
            synchronized(ACTIVE) { ACTIVE.remove(key(command)) }
        }
    }
}
