package com.zalvato.threeendapp.core

import android.content.Context
import android.content.SharedPreferences
import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONObject

// Durable execution ledger for SU3 commands, kept in shared preferences.
object ThreeEndSu3DurableState {
    private val ledgerLock = Any()
    private const val PREF = "three_end_su3_execution_v1"
    private const val ACTIVE = "active"
    private const val LEDGER = "ledger_v2"
    private const val OUTBOX = "outbox"
    const val NETWORK_WATCH_BINDING_EPOCH = 0L
    const val NETWORK_WATCH_STREAM_PREFIX = "netwatch:"

    enum class PhoneChannel { SOUND, VIBRATION, NOTIFICATION, WAKE_SCREEN }

    private fun ThreeEndSu3CommandAdapter.Command.requests(channel: PhoneChannel): Boolean = when (channel) {
        PhoneChannel.SOUND -> sound
        PhoneChannel.VIBRATION -> vibration
        PhoneChannel.NOTIFICATION -> notification
        PhoneChannel.WAKE_SCREEN -> wakeScreen
    }

    /**
     * This is written asynchronously with apply() and without ledgerLock. loadLedger reads ACTIVE
     * only when no ledger entry exists yet.
     */
    fun recordActive(context: Context, command: ThreeEndSu3CommandAdapter.Command) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString(ACTIVE, encode(command)).apply()
    }

    sealed class Begin {
        data class Accepted(val receipt: ThreeEndSu3CommandAdapter.Receipt) : Begin()
        data object Duplicate : Begin()
        data object ActiveLimitReached : Begin()
    }

    fun begin(context: Context, command: ThreeEndSu3CommandAdapter.Command): Begin =
        mutateLedger(context) { it.begin(command, ThreeEndSu3ExpiryClock.decisionTime(context)) }

    enum class FallbackReason {
        BRIDGE_UNAVAILABLE, REMOTE_PHONE_CONFIRMED, TIMEOUT, BINDER_DIED, INVALID_DECISION, PROCESS_RECOVERY,
    }

    /**
     * The reasons that select the phone before anything has been sent.
     */
    private val PRE_DISPATCH_PHONE_REASONS = setOf(FallbackReason.BRIDGE_UNAVAILABLE, FallbackReason.PROCESS_RECOVERY)
    /**
     * PHONE_SELECTION_REASONS adds REMOTE_PHONE_CONFIRMED to the pre-dispatch reasons.
     */
    private val PHONE_SELECTION_REASONS = PRE_DISPATCH_PHONE_REASONS + FallbackReason.REMOTE_PHONE_CONFIRMED

    internal fun beginBridge(
        context: Context,
        command: ThreeEndSu3CommandAdapter.Command,
        attemptId: String,
        preparedAt: OffsetDateTime,
        decisionDeadlineAt: OffsetDateTime,
        expiryAt: OffsetDateTime = ThreeEndSu3ExpiryClock.decisionTime(context),
    ): BridgeBegin =
        mutateLedger(context) { it.beginBridge(command, attemptId, preparedAt, decisionDeadlineAt, expiryAt) }

    internal fun markBridgeInFlight(context: Context, token: BridgeToken): Boolean =
        mutateLedger(context) { it.markBridgeInFlight(token) }

    internal fun selectPhone(
        context: Context,
        token: BridgeToken,
        reason: FallbackReason,
        now: OffsetDateTime,
    ): PhoneSelectionResult =
        mutateLedger(context) { it.selectPhone(token, reason, now, ThreeEndSu3ExpiryClock.decisionTime(context)) }

    internal fun confirmPhoneChannelsStarted(
        context: Context,
        token: BridgeToken,
        activeChannels: Set<PhoneChannel>,
        now: OffsetDateTime,
    ): PhoneActivationResult =
        mutateLedger(context) {
            it.confirmPhoneChannelsStarted(token, activeChannels, now, ThreeEndSu3ExpiryClock.decisionTime(context))
        }

    internal fun claimWatch(
        context: Context,
        token: BridgeToken,
        decision: ThreeEndSu3BridgeContract.Decision,
        now: OffsetDateTime,
    ): ClaimResult =
        mutateLedger(context) { it.claimWatch(token, decision, now, ThreeEndSu3ExpiryClock.decisionTime(context)) }

    internal fun claimNetworkWatch(
        context: Context,
        command: ThreeEndSu3CommandAdapter.Command,
        takeover: NetworkWatchTakeover,
        now: OffsetDateTime,
    ): ClaimResult =
        mutateLedger(context) {
            it.claimNetworkWatch(command, takeover, now, ThreeEndSu3ExpiryClock.decisionTime(context))
        }

    internal fun observeBridgeDeath(context: Context, token: BridgeToken, now: OffsetDateTime): BridgeLossResult =
        mutateLedger(context) { it.observeBridgeDeath(token, now) }

    internal fun recoveryPlan(context: Context, expectedUserId: String, now: OffsetDateTime): List<RecoveryAction> =
        readLedger(context).recoveryPlan(expectedUserId, now, ThreeEndSu3ExpiryClock.decisionTime(context))

    internal fun releaseWatch(
        context: Context,
        commandId: String,
        contentHash: String,
        streamId: String,
        bindingEpoch: Long,
    ): WatchReleaseResult =
        mutateLedger(context) { it.releaseWatch(commandId, contentHash, streamId, bindingEpoch) }

    internal fun prepareStop(
        context: Context,
        commandId: String,
        contentHash: String,
        terminalState: ThreeEndSu3CommandAdapter.ReceiptState,
    ): StopPlan =
        mutateLedger(context) { it.prepareStop(commandId, contentHash, terminalState) }

    internal fun observeStopping(
        context: Context,
        commandId: String,
        contentHash: String,
        streamId: String?,
        bindingEpoch: Long,
        takeoverLeaseUntilEpochMillis: Long,
    ): Boolean =
        mutateLedger(context) {
            it.observeStopping(commandId, contentHash, streamId, bindingEpoch, takeoverLeaseUntilEpochMillis)
        }

    internal fun completeStopped(
        context: Context,
        commandId: String,
        contentHash: String,
        streamId: String?,
        bindingEpoch: Long,
        now: OffsetDateTime,
    ): StopCompletion =
        mutateLedger(context) { it.completeStopped(commandId, contentHash, streamId, bindingEpoch, now) }

    fun active(context: Context, commandId: String, contentHash: String): ThreeEndSu3CommandAdapter.Command? =
        readLedger(context).active(commandId, contentHash, ThreeEndSu3ExpiryClock.decisionTime(context))

    /**
     * Every mutation loads the ledger, applies the action and commits it while holding ledgerLock,
     * so concurrent callers never overwrite each other. The ledger is saved even when the action
     * reports a rejection. If the action throws, nothing is saved.
     */
    private fun <T> mutateLedger(context: Context, action: (Ledger) -> T): T {
        synchronized(ledgerLock) {
            val prefs = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            val ledger = loadLedger(prefs)
            val result = action(ledger)
            persist(prefs, ledger)
            return result
        }
    }

    fun terminal(
        context: Context,
        command: ThreeEndSu3CommandAdapter.Command,
        state: ThreeEndSu3CommandAdapter.ReceiptState,
    ) {
        // Same as terminalAndEnqueue, with the returned receipt discarded.
        terminalAndEnqueue(context, command, state)
    }

    fun terminalAndEnqueue(
        context: Context,
        command: ThreeEndSu3CommandAdapter.Command,
        state: ThreeEndSu3CommandAdapter.ReceiptState,
    ): ThreeEndSu3CommandAdapter.Receipt =
        mutateLedger(context) { it.terminal(command, state) }

    fun enqueue(context: Context, receipt: ThreeEndSu3CommandAdapter.Receipt) {
        mutateLedger(context) { it.enqueue(receipt) }
    }

    fun drain(
        context: Context,
        upload: (ThreeEndSu3CommandAdapter.Receipt) -> ThreeEndSu3CommandAdapter.ReceiptAck,
    ) {
        // The lock is held across every upload in the round, so other ledger calls wait until
        // draining ends.
        synchronized(ledgerLock) {
            val prefs = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            val ledger = loadLedger(prefs)
            // The callback saves after each upload, so acknowledgements already received survive a
            // later failure in the same round. The final persist also stores a round that uploaded
            // nothing.
            ledger.drainRound(upload) { persist(prefs, ledger) }
            persist(prefs, ledger)
        }
    }

    /**
     * Timestamps are stored as OffsetDateTime.toString() ISO-8601 text, offset included.
     */
    private fun encode(c: ThreeEndSu3CommandAdapter.Command): String = JSONObject()
        .put("commandId", c.commandId).put("userId", c.userId).put("source", c.source)
        .put("version", c.version).put("issuedAt", c.issuedAt.toString())
        .put("expiresAt", c.expiresAt.toString()).put("contentHash", c.contentHash)
        .put("title", c.title).put("body", c.body).put("sound", c.sound)
        .put("vibration", c.vibration).put("notification", c.notification)
        .put("wakeScreen", c.wakeScreen).toString()

    /**
     * A missing or malformed entry yields null, so a corrupt active command is dropped during
     * migration instead of failing the load.
     */
    private fun decode(raw: String?): ThreeEndSu3CommandAdapter.Command? = runCatching {
        raw ?: return null
        val v = JSONObject(raw)
        Ledger.command(v)
    }.getOrNull()

    /**
     * Uses a synchronous commit(). A failed write throws IllegalStateException, so no caller
     * carries on with state that was not stored.
     */
    internal fun persist(p: SharedPreferences, ledger: Ledger) {
        check(p.edit().putString(LEDGER, ledger.encode().toString()).commit()) {
            "su3_delivery_ledger_write_failed"
        }
    }

    /**
     * Locked because loadLedger may write a version upgrade back, and that write must not
     * interleave with a mutation.
     */
    private fun readLedger(context: Context): Ledger = synchronized(ledgerLock) {
        loadLedger(context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE))
    }

    /**
     * If there is no stored ledger, one is built from the ACTIVE and OUTBOX keys. That ledger is
     * only saved by a later mutateLedger, because readLedger does not persist. A stored ledger
     * that fails to parse is rethrown instead of being replaced.
     */
    internal fun loadLedger(p: SharedPreferences): Ledger = runCatching {
        p.getString(LEDGER, null)?.let { raw ->
            val value = JSONObject(raw)
            // A ledger without a version field reads as -1, so it is rewritten as well.
            val sourceVersion = value.optInt("version", -1)
            val ledger = Ledger.parse(value)
            // Ledgers stored with another format version are written back in the current one.
            if (sourceVersion != 5) persist(p, ledger)
            ledger
        } ?: Ledger.migrate(
            active = decode(p.getString(ACTIVE, null)),
            outbox = runCatching { JSONArray(p.getString(OUTBOX, "[]")) }
                .getOrElse { JSONArray() },
        )
    }.getOrThrow()
}
