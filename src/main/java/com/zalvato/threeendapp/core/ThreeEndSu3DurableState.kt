package com.zalvato.threeendapp.core

import android.content.Context
import android.content.SharedPreferences
import com.zalvato.threeendapp.core.ThreeEndSu3BridgeContract.Decision
import com.zalvato.threeendapp.core.ThreeEndSu3CommandAdapter.Command
import com.zalvato.threeendapp.core.ThreeEndSu3CommandAdapter.Executor
import com.zalvato.threeendapp.core.ThreeEndSu3CommandAdapter.Receipt
import com.zalvato.threeendapp.core.ThreeEndSu3CommandAdapter.ReceiptAck
import com.zalvato.threeendapp.core.ThreeEndSu3CommandAdapter.ReceiptState
import com.zalvato.threeendapp.core.ThreeEndSu3CommandAdapter.TakeoverEvidence
import com.zalvato.threeendapp.core.ThreeEndSu3CommandAdapter.TakeoverMode
import java.time.OffsetDateTime
import java.util.LinkedHashMap
import java.util.UUID
import kotlin.collections.ArrayDeque
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Maps each receipt state to the only sequence number a receipt in that state may carry: 1 for
 * RECEIVED, 2 for RINGING and 3 for both terminal states. transition accepts a move only when the
 * entry's last sequence plus one equals this value, so RECEIVED can reach RINGING (1 + 1 = 2) but
 * never a terminal state directly, and validateV5Entry rejects stored entries whose lastSequence
 * differs from it.
 */
internal val ThreeEndSu3CommandAdapter.ReceiptState.sequence: Long get() = when (this) {
    ThreeEndSu3CommandAdapter.ReceiptState.RECEIVED -> 1L
    ThreeEndSu3CommandAdapter.ReceiptState.RINGING -> 2L
    ThreeEndSu3CommandAdapter.ReceiptState.STOPPED,
    ThreeEndSu3CommandAdapter.ReceiptState.CONFIRMED -> 3L
}

/**
 * STOPPED and CONFIRMED are the terminal states; terminal entries do not count toward the
 * active-command limit, active() hides them, and prepareStop and terminal() demand one of them as
 * the requested end state.
 */
internal val ThreeEndSu3CommandAdapter.ReceiptState.isTerminal: Boolean get() =
    this == ThreeEndSu3CommandAdapter.ReceiptState.STOPPED ||
        this == ThreeEndSu3CommandAdapter.ReceiptState.CONFIRMED

// Durable execution ledger for SU3 commands, kept in shared preferences.
object ThreeEndSu3DurableState {
    /**
     * Serializes every load, change and write of the ledger inside this process, so two callers
     * cannot both load the same stored ledger and then overwrite each other's change.
     */
    private val ledgerLock = Any()
    /**
     * Name of the private preferences file that holds the ledger key as well as the legacy
     * active-command and outbox keys.
     */
    private const val PREF = "three_end_su3_execution_v1"
    /**
     * Legacy key holding one JSON-encoded command; loadLedger reads it only while no ledger key is
     * stored, turning it into a ringing phone entry.
     */
    private const val ACTIVE = "active"
    /**
     * Key of the current ledger JSON, written by persist and read by loadLedger.
     */
    private const val LEDGER = "ledger_v2"
    /**
     * Legacy key holding a JSON array of receipts; when no ledger exists yet, each element that
     * parses becomes an orphan receipt.
     */
    private const val OUTBOX = "outbox"
    /**
     * Same binding epoch that claimNetworkWatch stores for a network watch takeover.
     */
    const val NETWORK_WATCH_BINDING_EPOCH = 0L
    /**
     * Same prefix that NetworkWatchTakeover.streamId builds and Entry.isNetworkWatch tests for.
     */
    const val NETWORK_WATCH_STREAM_PREFIX = "netwatch:"

    /**
     * Alert channels the phone can report as started; each maps to one boolean flag of the
     * command.
     */
    enum class PhoneChannel { SOUND, VIBRATION, NOTIFICATION, WAKE_SCREEN }

    /**
     * True when the command asked for the given channel; confirmPhoneChannelsStarted uses it to
     * refuse reports of channels the command never requested.
     */
    private fun ThreeEndSu3CommandAdapter.Command.requests(channel: PhoneChannel): Boolean = when (channel) {
        PhoneChannel.SOUND -> sound
        PhoneChannel.VIBRATION -> vibration
        PhoneChannel.NOTIFICATION -> notification
        PhoneChannel.WAKE_SCREEN -> wakeScreen
    }

    /**
     * Writes the legacy active-command key asynchronously with apply and outside ledgerLock; the
     * ledger key is not touched, and loadLedger consults this key only while no ledger key exists.
     */
    fun recordActive(context: Context, command: ThreeEndSu3CommandAdapter.Command) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString(ACTIVE, encode(command)).apply()
    }

    /**
     * Outcome of begin: Accepted carries the first RECEIVED receipt, Duplicate means the command
     * id and content hash are already in the ledger, and ActiveLimitReached means the live-command
     * cap was hit.
     */
    sealed class Begin {
        data class Accepted(val receipt: ThreeEndSu3CommandAdapter.Receipt) : Begin()
        data object Duplicate : Begin()
        data object ActiveLimitReached : Begin()
    }

    /**
     * Runs BeginOnLedger inside the load-modify-persist cycle, so the ledger is written back
     * whatever the outcome.
     */
    fun begin(context: Context, command: ThreeEndSu3CommandAdapter.Command): Begin =
        mutateLedger(context, BeginOnLedger(command, context))

    /**
     * Reasons for handing a command to the phone; selectPhone accepts only some of them, depending
     * on the dispatch phase.
     */
    enum class FallbackReason {
        BRIDGE_UNAVAILABLE, REMOTE_PHONE_CONFIRMED, TIMEOUT, BINDER_DIED, INVALID_DECISION, PROCESS_RECOVERY,
    }

    /**
     * Reasons that may move a PREPARED entry, whose request has not yet been sent over the bridge,
     * to the phone.
     */
    private val PRE_DISPATCH_PHONE_REASONS = setOf(FallbackReason.BRIDGE_UNAVAILABLE, FallbackReason.PROCESS_RECOVERY)
    /**
     * Every reason a PHONE_SELECTED entry may carry; validateV5Entry rejects stored PHONE_SELECTED
     * entries with any other reason or none.
     */
    private val PHONE_SELECTION_REASONS = PRE_DISPATCH_PHONE_REASONS + FallbackReason.REMOTE_PHONE_CONFIRMED

    /**
     * Registers a command for one bridge attempt and returns its token and first receipt. expiryAt
     * defaults to ThreeEndSu3ExpiryClock.decisionTime and is the instant against which expiry and
     * the active limit are judged. An invalid attempt id or deadline throws inside the lock before
     * persist runs, so nothing is written.
     */
    internal fun beginBridge(
        context: Context,
        command: ThreeEndSu3CommandAdapter.Command,
        attemptId: String,
        preparedAt: OffsetDateTime,
        decisionDeadlineAt: OffsetDateTime,
        expiryAt: OffsetDateTime = ThreeEndSu3ExpiryClock.decisionTime(context),
    ): BridgeBegin =
        mutateLedger(context, BeginBridgeOnLedger(command, attemptId, preparedAt, decisionDeadlineAt, expiryAt))

    /**
     * Moves a PREPARED entry to IN_FLIGHT; false when the token is stale or the entry is in any
     * other phase, which includes a repeated call.
     */
    internal fun markBridgeInFlight(context: Context, token: BridgeToken): Boolean =
        mutateLedger(context, MarkBridgeInFlightOnLedger(token))

    /**
     * Expiry is judged against ThreeEndSu3ExpiryClock.decisionTime rather than against now; the
     * ledger is persisted even when the selection is refused.
     */
    internal fun selectPhone(
        context: Context,
        token: BridgeToken,
        reason: FallbackReason,
        now: OffsetDateTime,
    ): PhoneSelectionResult =
        mutateLedger(context) { it.selectPhone(token, reason, now, ThreeEndSu3ExpiryClock.decisionTime(context)) }

    /**
     * Confirms that the phone really started alerting and, on success, records the RINGING receipt
     * for upload.
     */
    internal fun confirmPhoneChannelsStarted(
        context: Context,
        token: BridgeToken,
        activeChannels: Set<PhoneChannel>,
        now: OffsetDateTime,
    ): PhoneActivationResult =
        mutateLedger(context, ConfirmPhoneChannelsStartedOnLedger(token, activeChannels, now, context))

    /**
     * Records that the watch took the command over according to the bridge decision, emitting a
     * RINGING receipt on success.
     */
    internal fun claimWatch(
        context: Context,
        token: BridgeToken,
        decision: ThreeEndSu3BridgeContract.Decision,
        now: OffsetDateTime,
    ): ClaimResult =
        mutateLedger(context, ClaimWatchOnLedger(token, decision, now, context))

    /**
     * Looks the entry up by command rather than by bridge token, so the handover does not depend
     * on the current attempt id.
     */
    internal fun claimNetworkWatch(
        context: Context,
        command: ThreeEndSu3CommandAdapter.Command,
        takeover: NetworkWatchTakeover,
        now: OffsetDateTime,
    ): ClaimResult =
        mutateLedger(context, ClaimNetworkWatchOnLedger(command, takeover, now, context))

    /**
     * Reports what the caller must do after the bridge connection died; only a WATCH_ACTIVE entry
     * is changed, by flagging the loss.
     */
    internal fun observeBridgeDeath(context: Context, token: BridgeToken, now: OffsetDateTime): BridgeLossResult =
        mutateLedger(context, ObserveBridgeDeathOnLedger(token, now))

    /**
     * The ledger is loaded under the lock but not written back by this call, apart from the
     * rewrite loadLedger does for older formats.
     */
    internal fun recoveryPlan(context: Context, expectedUserId: String, now: OffsetDateTime): List<RecoveryAction> =
        readLedger(context).recoveryPlan(expectedUserId, now, ThreeEndSu3ExpiryClock.decisionTime(context))

    /**
     * Marks a watch session released when stream id and binding epoch match the entry.
     */
    internal fun releaseWatch(
        context: Context,
        commandId: String,
        contentHash: String,
        streamId: String,
        bindingEpoch: Long,
    ): WatchReleaseResult =
        mutateLedger(context, ReleaseWatchOnLedger(commandId, contentHash, streamId, bindingEpoch))

    /**
     * Decides how to stop a command; a watch-side plan also moves the entry to STOPPING and stores
     * terminalState.
     */
    internal fun prepareStop(
        context: Context,
        commandId: String,
        contentHash: String,
        terminalState: ThreeEndSu3CommandAdapter.ReceiptState,
    ): StopPlan =
        mutateLedger(context, PrepareStopOnLedger(commandId, contentHash, terminalState))

    /**
     * Records that the watch reported stopping and extends the stored lease; false when entry,
     * phase, stream or epoch does not match.
     */
    internal fun observeStopping(
        context: Context,
        commandId: String,
        contentHash: String,
        streamId: String?,
        bindingEpoch: Long,
        takeoverLeaseUntilEpochMillis: Long,
    ): Boolean =
        mutateLedger(context, ObserveStoppingOnLedger(commandId, contentHash, streamId, bindingEpoch, takeoverLeaseUntilEpochMillis))

    /**
     * Finishes a watch-side stop with a terminal receipt, using the state requested earlier or
     * STOPPED.
     */
    internal fun completeStopped(
        context: Context,
        commandId: String,
        contentHash: String,
        streamId: String?,
        bindingEpoch: Long,
        now: OffsetDateTime,
    ): StopCompletion =
        mutateLedger(context, CompleteStoppedOnLedger(commandId, contentHash, streamId, bindingEpoch, now))

    /**
     * Returns the stored command only while it is live: present, not terminal, and expiring after
     * the clock's decision time.
     */
    fun active(context: Context, commandId: String, contentHash: String): ThreeEndSu3CommandAdapter.Command? =
        readLedger(context).active(commandId, contentHash, ThreeEndSu3ExpiryClock.decisionTime(context))

    /**
     * Load-modify-write cycle shared by every mutating call, with the lock covering load, action
     * and write. If action throws, persist is skipped and the stored ledger keeps its previous
     * content. If the commit fails, persist throws and the caller gets that exception instead of
     * the result, while the changed in-memory ledger is dropped.
     */
    private fun <T> mutateLedger(context: Context, action: (Ledger) -> T): T {
        synchronized(ledgerLock) {
            val prefs = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            val ledger = loadLedger(prefs)
            val result = action(ledger)
            // Written after every action, rejections included, so pruning and outbox rebuilding
            // done during the action are kept as well.
            persist(prefs, ledger)
            return result
        }
    }

    /**
     * Same as terminalAndEnqueue with the returned receipt discarded.
     */
    fun terminal(
        context: Context,
        command: ThreeEndSu3CommandAdapter.Command,
        state: ThreeEndSu3CommandAdapter.ReceiptState,
    ) {
        terminalAndEnqueue(context, command, state)
    }

    /**
     * Applies a terminal transition stamped with the current time; null when the command is
     * unknown, has no executor yet, or the state or sequence check refuses the move.
     */
    fun terminalAndEnqueue(
        context: Context,
        command: ThreeEndSu3CommandAdapter.Command,
        state: ThreeEndSu3CommandAdapter.ReceiptState,
    ): ThreeEndSu3CommandAdapter.Receipt? =
        mutateLedger(context) { it.terminal(command, state, OffsetDateTime.now()) }

    /**
     * Runs EnqueueOnLedger for the receipt inside the usual load-modify-persist cycle.
     */
    fun enqueue(context: Context, receipt: ThreeEndSu3CommandAdapter.Receipt) {
        mutateLedger(context, EnqueueOnLedger(receipt))
    }

    /**
     * Holds ledgerLock for the whole upload round, so uploads run synchronously and every other
     * ledger call waits until the round ends.
     */
    fun drain(
        context: Context,
        upload: (ThreeEndSu3CommandAdapter.Receipt) -> ThreeEndSu3CommandAdapter.ReceiptAck,
    ) {
        synchronized(ledgerLock) {
            val prefs = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            val ledger = loadLedger(prefs)
            // DrainPersistAction is the callback drainRound invokes after each acknowledgement
            // that removed pending receipts.
            ledger.drainRound(upload, DrainPersistAction(prefs, ledger))
            // The final write covers the round's outcome even when no acknowledgement removed
            // anything.
            persist(prefs, ledger)
        }
    }

    /**
     * Uses the same field set as Ledger.commandJson, so decode can read it back with
     * Ledger.command.
     */
    private fun encode(c: ThreeEndSu3CommandAdapter.Command): String = JSONObject()
        .put("commandId", c.commandId).put("userId", c.userId).put("source", c.source)
        .put("version", c.version).put("issuedAt", c.issuedAt.toString())
        .put("expiresAt", c.expiresAt.toString()).put("contentHash", c.contentHash)
        .put("title", c.title).put("body", c.body).put("sound", c.sound)
        .put("vibration", c.vibration).put("notification", c.notification)
        .put("wakeScreen", c.wakeScreen).toString()

    /**
     * Returns null for a missing value and for any parse failure, so an unreadable legacy active
     * key is ignored rather than failing the load.
     */
    private fun decode(raw: String?): ThreeEndSu3CommandAdapter.Command? = runCatching {
        raw ?: return null
        val v = JSONObject(raw)
        Ledger.command(v)
    }.getOrNull()

    /**
     * Uses commit instead of apply so the write completes before returning and its success is
     * known; a false result throws IllegalStateException with su3_delivery_ledger_write_failed.
     */
    internal fun persist(p: SharedPreferences, ledger: Ledger) {
        check(p.edit().putString(LEDGER, ledger.encode().toString()).commit()) {
            "su3_delivery_ledger_write_failed"
        }
    }

    /**
     * Locks only for the load, so the returned ledger is a snapshot that later writes do not
     * update.
     */
    private fun readLedger(context: Context): Ledger = synchronized(ledgerLock) {
        loadLedger(context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE))
    }

    /**
     * runCatching followed by getOrThrow rethrows any parse or validation failure unchanged, so an
     * unreadable ledger key makes every ledger call fail instead of starting empty. When no ledger
     * key exists, the legacy active and outbox keys are migrated; that result is not persisted
     * here and is first written by the next mutating call.
     */
    internal fun loadLedger(p: SharedPreferences): Ledger = runCatching {
        p.getString(LEDGER, null)?.let { raw ->
            val value = JSONObject(raw)
            // Only versions 2 to 4 reach the rewrite below, since parse throws for every other
            // value except 5.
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

    /**
     * Cap on live entries, meaning non-terminal and unexpired at the expiry instant: with 15 live
     * entries a new command is accepted, with 16 it is refused.
     */
    internal const val MAX_ACTIVE_COMMANDS: Int = 16

    /**
     * Where a command's execution currently sits between bridge, phone and watch; it moves
     * together with the receipt state, and validateV5Entry lists the receipt state and fields each
     * phase requires.
     */
    enum class DispatchPhase {
        /**
         * Registered for a bridge attempt but not yet sent; receipt state RECEIVED.
         */
        PREPARED,
        /**
         * Sent across the bridge with the outcome unknown; only a watch claim or a remote phone
         * confirmation moves it on.
         */
        IN_FLIGHT,
        /**
         * Phone chosen with a recorded fallback reason; the receipt stays RECEIVED until channels
         * are confirmed.
         */
        PHONE_SELECTED,
        /**
         * Phone is alerting; receipt RINGING with executor PHONE.
         */
        PHONE_ACTIVE,
        /**
         * Watch is alerting under a stream id, binding epoch and lease; receipt RINGING.
         */
        WATCH_ACTIVE,
        /**
         * A stop was requested or observed for a watch session; requestedTerminalState holds the
         * end state to record.
         */
        STOPPING,
        /**
         * Watch session released while the receipt is still RINGING.
         */
        WATCH_RELEASED,
        /**
         * Receipt reached STOPPED or CONFIRMED; the sequence rule lets no transition leave this
         * phase, since 3 + 1 matches no state.
         */
        TERMINAL,
    }

    /**
     * Outcome of watch claims: Claimed carries the RINGING receipt, Duplicate a repeated claim,
     * Stale a mismatched token or phase, Expired an expired command or takeover, ReconcileRequired
     * a claim past the deadline or lease.
     */
    sealed class ClaimResult {
        data class Claimed(val receipt: ThreeEndSu3CommandAdapter.Receipt) : ClaimResult()
        data object Duplicate : ClaimResult()
        data object Stale : ClaimResult()
        data object Expired : ClaimResult()
        data object ReconcileRequired : ClaimResult()
    }

    /**
     * Outcome of beginBridge; Accepted carries the token that later bridge calls must present.
     */
    sealed class BridgeBegin {
        data class Accepted(val token: BridgeToken, val receipt: ThreeEndSu3CommandAdapter.Receipt) : BridgeBegin()
        data object Duplicate : BridgeBegin()
        data object ActiveLimitReached : BridgeBegin()
    }

    /**
     * What to do after the bridge died, chosen from the dispatch phase by observeBridgeDeath.
     */
    sealed class BridgeLossResult {
        data object Stale : BridgeLossResult()
        data object HoldWatch : BridgeLossResult()
        data object PhoneRequired : BridgeLossResult()
        data object ReconcileRequired : BridgeLossResult()
        data object Expired : BridgeLossResult()
    }

    /**
     * Identifies one bridge attempt: the two parts of the ledger key plus the attempt id, which
     * must equal the entry's stored bridgeAttemptId for token-based calls to find it.
     */
    data class BridgeToken(val commandId: String, val contentHash: String, val attemptId: String)

    /**
     * Evidence for handing a phone-selected command to a network watch, with the absolute
     * epoch-millisecond time at which its effect ends.
     */
    data class NetworkWatchTakeover(
        val evidence: ThreeEndSu3CommandAdapter.TakeoverEvidence,
        val effectEndEpochMillis: Long
    ) {
        /**
         * Built from the evidence's request id, so the same takeover always yields the same stream
         * id, and its prefix is what Entry.isNetworkWatch looks for.
         */
        val streamId: String
            get() = "netwatch:${evidence.requestId}"
    }

    /**
     * Outcome of confirmPhoneChannelsStarted; NoSuccessfulChannel covers an empty report as well
     * as a channel the command did not request.
     */
    sealed class PhoneActivationResult {
        data class Activated(val receipt: ThreeEndSu3CommandAdapter.Receipt) : PhoneActivationResult()
        data object Duplicate : PhoneActivationResult()
        data object Expired : PhoneActivationResult()
        data object NoSuccessfulChannel : PhoneActivationResult()
        data object Stale : PhoneActivationResult()
    }

    /**
     * Outcome of selectPhone; AlreadySelected and AlreadyActive report a phone path already chosen
     * or running, without changing anything.
     */
    sealed class PhoneSelectionResult {
        data object Selected : PhoneSelectionResult()
        data object AlreadySelected : PhoneSelectionResult()
        data object AlreadyActive : PhoneSelectionResult()
        data object Stale : PhoneSelectionResult()
        data object Expired : PhoneSelectionResult()
        data object ReconcileRequired : PhoneSelectionResult()
    }

    /**
     * Outcome of completeStopped; Duplicate means the entry is already TERMINAL.
     */
    sealed class StopCompletion {
        data class Completed(val receipt: ThreeEndSu3CommandAdapter.Receipt) : StopCompletion()
        data object Stale : StopCompletion()
        data object Duplicate : StopCompletion()
    }

    /**
     * Steps recoveryPlan can return after a restart, each built per entry by
     * LedgerRecoveryPlanActions.
     */
    sealed class RecoveryAction {
        data class ResumePhone(val command: ThreeEndSu3CommandAdapter.Command) : RecoveryAction()
        data class ResumeNetworkWatch(val command: ThreeEndSu3CommandAdapter.Command) : RecoveryAction()
        data class RebindWatch(
            val command: ThreeEndSu3CommandAdapter.Command,
            val token: BridgeToken,
            val streamId: String,
            val bindingEpoch: Long
        ) : RecoveryAction()
        data class StartPhone(
            val command: ThreeEndSu3CommandAdapter.Command,
            val token: BridgeToken,
            val reason: FallbackReason
        ) : RecoveryAction()
        data class ReconcileRequired(
            val command: ThreeEndSu3CommandAdapter.Command,
            val token: BridgeToken
        ) : RecoveryAction()
        data class HoldReleased(
            val command: ThreeEndSu3CommandAdapter.Command,
            val streamId: String,
            val bindingEpoch: Long
        ) : RecoveryAction()
    }

    /**
     * What a caller must do to stop a command, as chosen by prepareStop.
     */
    sealed class StopPlan {
        /**
         * Cancel the watch session named by the stream id and binding epoch stored on the entry.
         */
        data class CancelWatch(
            val command: ThreeEndSu3CommandAdapter.Command,
            val streamId: String,
            val bindingEpoch: Long
        ) : StopPlan()

        /**
         * Stop the phone-side alert; prepareStop also returns this for a network watch.
         */
        data class StopPhone(val command: ThreeEndSu3CommandAdapter.Command) : StopPlan()

        /**
         * The stored phase leaves the outcome open, as before the bridge decision is known or when
         * a watch phase has no stored stream or epoch.
         */
        data object ReconcileRequired : StopPlan()

        /**
         * No entry for the command, or the entry is already terminal.
         */
        data object Stale : StopPlan()
    }

    /**
     * Outcome of releaseWatch; Duplicate is a second release of an already released session.
     */
    sealed class WatchReleaseResult {
        data object Released : WatchReleaseResult()

        data object Duplicate : WatchReleaseResult()

        data object Stale : WatchReleaseResult()
    }

    /**
     * In-memory form of the ledger: entries keyed by command id and content hash in insertion
     * order, receipts that no entry owns, and an outbox of request ids. Only rebuildOutbox changes
     * the outbox, refilling it from the pending receipts, so it always mirrors their upload order.
     */
    internal class Ledger private constructor(
        private val entries: LinkedHashMap<String, Entry>,
        private val orphanReceipts: LinkedHashMap<String, ThreeEndSu3CommandAdapter.Receipt>,
        private val outbox: ArrayDeque<String>,
    ) {
        /**
         * Empty ledger, the starting point for parsing and migration.
         */
        constructor() : this(linkedMapOf(), linkedMapOf(), ArrayDeque())

        // Legacy entry point: synthesizes a bridge attempt id and, when no separate expiry time is
        // given, uses the command's own expiry as the decision deadline.
        fun begin(
            command: ThreeEndSu3CommandAdapter.Command,
            now: OffsetDateTime,
            expiryAt: OffsetDateTime = now,
        ): Begin =
            when (
                val begun = beginBridge(
                    command = command,
                    attemptId = "legacy_${UUID.randomUUID()}",
                    preparedAt = now,
                    decisionDeadlineAt = if (expiryAt == now) {
                        command.expiresAt
                    } else {
                        ThreeEndSu3ExpiryClock.deviceDeadline(
                            now,
                            command.issuedAt,
                            command.expiresAt,
                            expiryAt,
                        )
                    },
                    expiryAt = expiryAt,
                )
            ) {
                is BridgeBegin.Accepted -> Begin.Accepted(begun.receipt)
                BridgeBegin.Duplicate -> Begin.Duplicate
                BridgeBegin.ActiveLimitReached -> Begin.ActiveLimitReached
            }

        /**
         * Registers a new entry in PREPARED with its first RECEIVED receipt queued for upload.
         * Checks run in a fixed order: prune, duplicate, active limit, attempt id, deadline; so a
         * duplicate is reported even when the ledger is full, and a bad attempt id or deadline
         * throws only after those checks pass.
         */
        fun beginBridge(
            command: Command,
            attemptId: String,
            preparedAt: OffsetDateTime,
            decisionDeadlineAt: OffsetDateTime,
            expiryAt: OffsetDateTime,
        ): BridgeBegin {
            // Drops the entries PruneFilter selects at the expiry instant first, so they count
            // neither as duplicates nor toward the limit.
            prune(expiryAt)
            val key = key(command)
            // A command id and content hash already present are refused even if that entry is
            // terminal, until pruning removes it.
            if (entries.containsKey(key)) return BridgeBegin.Duplicate
            // Counts only entries that are non-terminal and expire after expiryAt.
            if (entries.values.count { !it.state.isTerminal && it.command.expiresAt.isAfter(expiryAt) } >= MAX_ACTIVE_COMMANDS) {
                return BridgeBegin.ActiveLimitReached
            }
            // Attempt ids must start with a letter or digit and have at most 192 characters of
            // letters, digits, dot, underscore, colon or hyphen; the generated legacy_ ids fit,
            // and the same pattern is enforced on stored pre-dispatch and phone-selected entries.
            require(BRIDGE_ATTEMPT_ID.matches(attemptId)) { "su3_bridge_attempt_invalid" }
            // The decision deadline may sit no further past preparedAt than the command's
            // remaining lifetime at expiryAt, and never past the command's own expiry. With
            // expiryAt 10:00:00, expiresAt 10:00:30 and preparedAt 10:00:01, the latest allowed
            // deadline is 10:00:30.
            val maximumDeadline = minOf(
                preparedAt.plus(java.time.Duration.between(expiryAt, command.expiresAt)),
                command.expiresAt,
            )
            // Also refuses a deadline before preparedAt and a command already expired at expiryAt;
            // a failed requirement throws IllegalArgumentException with
            // su3_bridge_deadline_invalid.
            require(
                !decisionDeadlineAt.isBefore(preparedAt) &&
                    !decisionDeadlineAt.isAfter(maximumDeadline) &&
                    command.expiresAt.isAfter(expiryAt),
            ) { "su3_bridge_deadline_invalid" }
            // The first receipt always has sequence 1, matching RECEIVED.sequence.
            val receipt =
                newReceipt(
                    command = command,
                    sequence = 1L,
                    state = ReceiptState.RECEIVED,
                    now = preparedAt,
                )
            entries[key] =
                Entry(
                    command = command,
                    state = ReceiptState.RECEIVED,
                    lastSequence = receipt.sequence,
                    dispatchPhase = DispatchPhase.PREPARED,
                    bridgeAttemptId = attemptId,
                    bridgePreparedAt = preparedAt,
                    bridgeDecisionDeadlineAt = decisionDeadlineAt,
                ).also { it.pending[receipt.requestId] = receipt }
            // Refreshes the outbox so the new receipt takes its place in upload order.
            rebuildOutbox()
            return BridgeBegin.Accepted(
                BridgeToken(command.commandId, command.contentHash, attemptId),
                receipt,
            )
        }

        /**
         * Token lookup fails once the attempt id no longer matches, so a late call from an older
         * attempt returns false.
         */
        fun markBridgeInFlight(token: BridgeToken): Boolean {
            val entry = entry(token) ?: return false
            if (entry.dispatchPhase != DispatchPhase.PREPARED) return false
            entry.dispatchPhase = DispatchPhase.IN_FLIGHT
            return true
        }

        /**
         * Chooses the phone for an entry still waiting on the bridge. Expiry is checked first,
         * then the phase: PREPARED accepts BRIDGE_UNAVAILABLE or PROCESS_RECOVERY, IN_FLIGHT only
         * REMOTE_PHONE_CONFIRMED, and other reasons in those phases ask for reconciliation. For
         * example, TIMEOUT on an IN_FLIGHT entry returns ReconcileRequired and leaves it
         * IN_FLIGHT.
         */
        fun selectPhone(
            token: BridgeToken,
            reason: FallbackReason,
            now: OffsetDateTime,
            expiryAt: OffsetDateTime = now,
        ): PhoneSelectionResult {
            val entry = entry(token) ?: return PhoneSelectionResult.Stale
            if (!entry.command.expiresAt.isAfter(expiryAt)) return PhoneSelectionResult.Expired
            when (entry.dispatchPhase) {
                DispatchPhase.PHONE_SELECTED -> return PhoneSelectionResult.AlreadySelected
                DispatchPhase.PHONE_ACTIVE -> return PhoneSelectionResult.AlreadyActive
                DispatchPhase.PREPARED -> {
                    if (reason !in PRE_DISPATCH_PHONE_REASONS) {
                        return PhoneSelectionResult.ReconcileRequired
                    }
                }
                // The request has crossed the process boundary; only a remote phone confirmation
                // lets the phone take over.
                DispatchPhase.IN_FLIGHT -> {
                    if (reason != FallbackReason.REMOTE_PHONE_CONFIRMED) {
                        return PhoneSelectionResult.ReconcileRequired
                    }
                }
                else -> return PhoneSelectionResult.Stale
            }
            // Only phase and reason change; the receipt state stays RECEIVED and no receipt is
            // produced until channels are confirmed.
            entry.dispatchPhase = DispatchPhase.PHONE_SELECTED
            entry.fallbackReason = reason
            return PhoneSelectionResult.Selected
        }

        /**
         * Turns PHONE_SELECTED into PHONE_ACTIVE through a RINGING transition with executor PHONE.
         */
        fun confirmPhoneChannelsStarted(
            token: BridgeToken,
            activeChannels: Set<PhoneChannel>,
            now: OffsetDateTime,
            expiryAt: OffsetDateTime = now,
        ): PhoneActivationResult {
            val entry = entry(token) ?: return PhoneActivationResult.Stale
            if (!entry.command.expiresAt.isAfter(expiryAt)) return PhoneActivationResult.Expired
            // A repeated confirmation is reported as a duplicate without a second transition.
            if (entry.dispatchPhase == DispatchPhase.PHONE_ACTIVE) return PhoneActivationResult.Duplicate
            if (entry.dispatchPhase != DispatchPhase.PHONE_SELECTED) return PhoneActivationResult.Stale
            // Every reported channel must be one the command requested: a command asking for sound
            // only that reports SOUND and VIBRATION gets NoSuccessfulChannel and stays
            // PHONE_SELECTED.
            if (activeChannels.isEmpty() || !activeChannels.all { channel -> entry.command.requests(channel) }) {
                return PhoneActivationResult.NoSuccessfulChannel
            }
            // transition sets the phase to PHONE_ACTIVE; a null result from its state or sequence
            // check is reported as Stale.
            return transition(
                entry = entry,
                next = ReceiptState.RINGING,
                executor = Executor.PHONE,
                takeoverMode = null,
                takeoverEvidence = null,
                streamId = null,
                bindingEpoch = null,
                now = now,
            )?.let(PhoneActivationResult::Activated) ?: PhoneActivationResult.Stale
        }

        /**
         * Accepts a watch takeover only from IN_FLIGHT with a WATCH decision, before the bridge
         * deadline and while the lease still runs.
         */
        fun claimWatch(
            token: BridgeToken,
            decision: Decision,
            now: OffsetDateTime,
            expiryAt: OffsetDateTime = now,
        ): ClaimResult {
            val entry = entry(token) ?: return ClaimResult.Stale
            if (!entry.command.expiresAt.isAfter(expiryAt)) return ClaimResult.Expired
            if (entry.dispatchPhase == DispatchPhase.WATCH_ACTIVE) return ClaimResult.Duplicate
            // Any other phase, or a decision naming the phone as executor, is treated as stale.
            if (entry.dispatchPhase != DispatchPhase.IN_FLIGHT || decision.executor != Executor.WATCH) {
                return ClaimResult.Stale
            }
            // A watch claim at or after the bridge decision deadline needs reconciliation.
            if (!now.isBefore(requireNotNull(entry.bridgeDecisionDeadlineAt))) return ClaimResult.ReconcileRequired
            // The takeover lease is an absolute epoch-millisecond time; an expired lease needs reconciliation.
            if (requireNotNull(decision.takeoverLeaseUntilEpochMillis) <= now.toInstant().toEpochMilli()) {
                return ClaimResult.ReconcileRequired
            }
            // The decision supplies takeover mode, evidence, stream id and binding epoch, which
            // both the receipt and the entry record.
            val receipt =
                transition(
                    entry = entry,
                    next = ReceiptState.RINGING,
                    executor = decision.executor,
                    takeoverMode = decision.takeoverMode,
                    takeoverEvidence = decision.takeoverEvidence,
                    streamId = decision.streamId,
                    bindingEpoch = decision.bindingEpoch,
                    now = now,
                )
                    ?: return ClaimResult.Stale
            // transition already sets WATCH_ACTIVE for a RINGING watch receipt; the lease is
            // stored only after the transition succeeded.
            entry.dispatchPhase = DispatchPhase.WATCH_ACTIVE
            entry.takeoverLeaseUntilEpochMillis = decision.takeoverLeaseUntilEpochMillis
            return ClaimResult.Claimed(receipt)
        }

        /** Hands a phone-selected command over to a network watch session. */
        fun claimNetworkWatch(
            command: Command,
            takeover: NetworkWatchTakeover,
            now: OffsetDateTime,
            expiryAt: OffsetDateTime = now,
        ): ClaimResult {
            val entry = entries[key(command)] ?: return ClaimResult.Stale
            if (!entry.command.expiresAt.isAfter(expiryAt)) return ClaimResult.Expired
            // A repeat of the same handover is a duplicate; a WATCH_ACTIVE entry reached through
            // the bridge has no fallback reason, is not a network watch, and ends as Stale.
            if (entry.dispatchPhase == DispatchPhase.WATCH_ACTIVE && entry.isNetworkWatch) {
                return ClaimResult.Duplicate
            }
            // Only a phone-selected entry with a recorded reason may be handed over.
            if (entry.dispatchPhase == DispatchPhase.PHONE_SELECTED && entry.fallbackReason != null) {
                // An effect end at or before now means the takeover is already over:
                // effectEndEpochMillis 1000 with now at 1000 ms returns Expired.
                if (takeover.effectEndEpochMillis <= now.toInstant().toEpochMilli()) {
                    return ClaimResult.Expired
                }
                // The handover is recorded as a MANUAL watch takeover with binding epoch 0 and the
                // netwatch stream id, and the effect end becomes the takeover lease.
                return transition(
                    entry = entry,
                    next = ReceiptState.RINGING,
                    executor = Executor.WATCH,
                    takeoverMode = TakeoverMode.MANUAL,
                    takeoverEvidence = takeover.evidence,
                    streamId = takeover.streamId,
                    bindingEpoch = 0L,
                    now = now,
                )?.also {
                    entry.dispatchPhase = DispatchPhase.WATCH_ACTIVE
                    entry.takeoverLeaseUntilEpochMillis = takeover.effectEndEpochMillis
                }?.let(ClaimResult::Claimed) ?: ClaimResult.Stale
            }
            return ClaimResult.Stale
        }

        /**
         * Chooses a response from the dispatch phase alone; PHONE_ACTIVE and TERMINAL entries, and
         * tokens of another attempt, are Stale.
         */
        fun observeBridgeDeath(
            token: BridgeToken,
            now: OffsetDateTime,
        ): BridgeLossResult {
            val entry = entry(token) ?: return BridgeLossResult.Stale
            return when (entry.dispatchPhase) {
                DispatchPhase.PHONE_SELECTED -> BridgeLossResult.PhoneRequired
                DispatchPhase.PREPARED -> BridgeLossResult.PhoneRequired
                // An in-flight request may or may not have reached the watch, so the outcome must
                // be reconciled instead of starting the phone.
                DispatchPhase.IN_FLIGHT -> BridgeLossResult.ReconcileRequired
                DispatchPhase.WATCH_ACTIVE -> {
                    // The flag is persisted with the entry; this is the only phase in which the
                    // call changes anything.
                    entry.bridgeLossObserved = true
                    BridgeLossResult.HoldWatch
                }
                DispatchPhase.STOPPING, DispatchPhase.WATCH_RELEASED -> BridgeLossResult.HoldWatch
                else -> BridgeLossResult.Stale
            }
        }

        /**
         * Matches by command key, stream id and binding epoch rather than by token, and requires a
         * watch executor.
         */
        fun releaseWatch(
            commandId: String,
            contentHash: String,
            streamId: String,
            bindingEpoch: Long,
        ): WatchReleaseResult {
            val entry = entries["$commandId:$contentHash"] ?: return WatchReleaseResult.Stale
            if (
                entry.executor != Executor.WATCH ||
                entry.streamId != streamId ||
                entry.bindingEpoch != bindingEpoch
            ) {
                return WatchReleaseResult.Stale
            }
            return when (entry.dispatchPhase) {
                DispatchPhase.WATCH_ACTIVE -> {
                    entry.dispatchPhase = DispatchPhase.WATCH_RELEASED
                    WatchReleaseResult.Released
                }
                // A second release with the same identifiers changes nothing.
                DispatchPhase.WATCH_RELEASED -> WatchReleaseResult.Duplicate
                else -> WatchReleaseResult.Stale
            }
        }

        /**
         * Throws IllegalArgumentException when terminalState is neither STOPPED nor CONFIRMED.
         */
        fun prepareStop(
            commandId: String,
            contentHash: String,
            terminalState: ReceiptState,
        ): StopPlan {
            require(terminalState.isTerminal) { "su3_stop_terminal_state_required" }
            val entry = entries["$commandId:$contentHash"] ?: return StopPlan.Stale
            // A network watch is stopped through the phone plan.
            if (entry.dispatchPhase == DispatchPhase.WATCH_ACTIVE && entry.isNetworkWatch) {
                return StopPlan.StopPhone(entry.command)
            }
            return when (entry.dispatchPhase) {
                // The bridge outcome or phone start is still open, so stopping needs
                // reconciliation first.
                DispatchPhase.PHONE_SELECTED, DispatchPhase.PREPARED, DispatchPhase.IN_FLIGHT -> StopPlan.ReconcileRequired
                DispatchPhase.PHONE_ACTIVE -> StopPlan.StopPhone(entry.command)
                // STOPPING and WATCH_RELEASED entries get a CancelWatch too, and the newer
                // terminalState replaces any end state requested earlier.
                DispatchPhase.WATCH_ACTIVE, DispatchPhase.STOPPING, DispatchPhase.WATCH_RELEASED -> {
                    // A watch phase without stored stream or epoch cannot be cancelled by those
                    // identifiers.
                    val activeStream = entry.streamId ?: return StopPlan.ReconcileRequired
                    val activeEpoch = entry.bindingEpoch ?: return StopPlan.ReconcileRequired
                    entry.dispatchPhase = DispatchPhase.STOPPING
                    entry.requestedTerminalState = terminalState
                    StopPlan.CancelWatch(entry.command, activeStream, activeEpoch)
                }
                DispatchPhase.TERMINAL -> StopPlan.Stale
            }
        }

        /**
         * An entry expiring exactly at the expiry instant no longer counts as active.
         */
        fun active(commandId: String, contentHash: String, expiryAt: OffsetDateTime): Command? {
            val entry = entries["$commandId:$contentHash"]
            if (entry == null || entry.state.isTerminal || !entry.command.expiresAt.isAfter(expiryAt)) {
                return null
            }
            return entry.command
        }

        /**
         * Keeps entries whose user LedgerRecoveryPlanUserFilter accepts, in entry order, and
         * collects the action each entry's recoveryAction yields, skipping entries that yield
         * none.
         */
        fun recoveryPlan(
            expectedUserId: String,
            now: OffsetDateTime,
            expiryAt: OffsetDateTime = now
        ): List<RecoveryAction> {
            return entries.values.asSequence()
                .filter(LedgerRecoveryPlanUserFilter(expectedUserId))
                .mapNotNull { it.recoveryAction(expiryAt) }
                .toList()
        }

        /**
         * Moves an entry to RINGING with the given executor details without checking the dispatch
         * phase or bridge attempt; expiry is judged against now, and transition derives the phase
         * from the executor.
         */
        fun markRinging(
            command: Command,
            executor: Executor,
            takeoverMode: TakeoverMode?,
            takeoverEvidence: TakeoverEvidence?,
            streamId: String?,
            bindingEpoch: Long?,
            now: OffsetDateTime
        ): Receipt? {
            val entry = entries[Companion.key(command)] ?: return null
            if (!command.expiresAt.isAfter(now)) {
                return null
            }
            return transition(
                entry,
                ReceiptState.RINGING,
                executor,
                takeoverMode,
                takeoverEvidence,
                streamId,
                bindingEpoch,
                now,
            )
        }

        /**
         * Phone-executed form with no takeover details.
         */
        fun markRinging(command: Command, now: OffsetDateTime): Receipt? {
            return markRinging(command, Executor.PHONE, null, null, null, null, now)
        }

        /**
         * Terminal move for the entry's current executor; an entry that never started has no
         * executor and returns null before any transition is tried.
         */
        fun terminal(command: Command, state: ReceiptState, now: OffsetDateTime): Receipt? {
            if (!state.isTerminal) {
                throw IllegalArgumentException("su3_terminal_state_required")
            }
            val entry = entries[Companion.key(command)] ?: return null
            return transition(
                entry,
                state,
                entry.executor ?: return null,
                entry.takeoverMode,
                entry.takeoverEvidence,
                entry.streamId,
                entry.bindingEpoch,
                now,
            )
        }

        /**
         * Accepts stop reports only for watch phases with a matching stream; a stored null binding
         * epoch matches any reported epoch.
         */
        fun observeStopping(
            commandId: String,
            contentHash: String,
            streamId: String?,
            bindingEpoch: Long,
            takeoverLeaseUntilEpochMillis: Long
        ): Boolean {
            val entry = entries["$commandId:$contentHash"] ?: return false
            if (entry.dispatchPhase !in
                setOf(DispatchPhase.WATCH_ACTIVE, DispatchPhase.WATCH_RELEASED, DispatchPhase.STOPPING)
            ) {
                return false
            }
            // A stored null stream id matches only a null report, since the comparison is plain
            // equality.
            if (entry.streamId != streamId || (entry.bindingEpoch?.let { it != bindingEpoch } == true)) {
                return false
            }
            entry.dispatchPhase = DispatchPhase.STOPPING
            // Keeps an end state chosen earlier by prepareStop, such as CONFIRMED, and otherwise
            // defaults to STOPPED.
            entry.requestedTerminalState = entry.requestedTerminalState ?: ReceiptState.STOPPED
            // The lease only grows: stored 5000 with a report of 3000 keeps 5000, a report of 8000
            // replaces it, and a missing stored lease counts as 0.
            entry.takeoverLeaseUntilEpochMillis =
                maxOf(entry.takeoverLeaseUntilEpochMillis ?: 0L, takeoverLeaseUntilEpochMillis)
            return true
        }

        /**
         * Completes a watch stop from WATCH_ACTIVE, WATCH_RELEASED or STOPPING, so it does not
         * need prepareStop or observeStopping to have run first.
         */
        fun completeStopped(
            commandId: String,
            contentHash: String,
            streamId: String?,
            bindingEpoch: Long,
            now: OffsetDateTime
        ): StopCompletion {
            val entry = entries["$commandId:$contentHash"] ?: return StopCompletion.Stale
            if (entry.dispatchPhase == DispatchPhase.TERMINAL) {
                return StopCompletion.Duplicate
            }
            if (entry.dispatchPhase !in
                setOf(DispatchPhase.WATCH_ACTIVE, DispatchPhase.WATCH_RELEASED, DispatchPhase.STOPPING)
            ) {
                return StopCompletion.Stale
            }
            // Unlike observeStopping, an entry with no stored stream id accepts any reported
            // stream.
            if (entry.streamId != null && entry.streamId != streamId) {
                return StopCompletion.Stale
            }
            if (entry.bindingEpoch?.let { it != bindingEpoch } == true) {
                return StopCompletion.Stale
            }
            // Falls back to STOPPED when no stop was requested.
            val terminal = entry.requestedTerminalState ?: ReceiptState.STOPPED
            // From RINGING at sequence 2 the terminal receipt gets sequence 3 and the phase
            // becomes TERMINAL; the executor is recorded as WATCH regardless of what was stored.
            return transition(
                entry,
                terminal,
                Executor.WATCH,
                entry.takeoverMode,
                entry.takeoverEvidence,
                entry.streamId,
                entry.bindingEpoch,
                now,
            )?.let(StopCompletion::Completed)
                ?: StopCompletion.Stale
        }

        /**
         * The single place where receipt state changes: it checks the state machine and the
         * sequence rule, builds the receipt, copies the executor details onto the entry, sets the
         * phase, queues the receipt and rebuilds the outbox. Both checks run before any field is
         * touched, so a refused move leaves the entry unchanged.
         */
        private fun transition(
            entry: Entry,
            next: ReceiptState,
            executor: Executor,
            takeoverMode: TakeoverMode?,
            takeoverEvidence: TakeoverEvidence?,
            streamId: String?,
            bindingEpoch: Long?,
            now: OffsetDateTime
        ): Receipt? {
            if (!ThreeEndSu3CommandAdapter.canTransition(entry.state, next)) {
                return null
            }
            // Example: an entry at RINGING has lastSequence 2, so only a state with sequence 3,
            // STOPPED or CONFIRMED, passes; asking for RINGING again compares 3 with 2 and returns
            // null.
            val sequence = entry.lastSequence + 1
            if (sequence != next.sequence) {
                return null
            }
            val receipt = Companion.newReceipt(
                entry.command,
                sequence,
                next,
                executor,
                takeoverMode,
                takeoverEvidence,
                streamId,
                bindingEpoch,
                now,
            )
            // Takeover fields are overwritten with the values passed, so a phone transition clears
            // any earlier watch details.
            entry.state = next
            entry.lastSequence = sequence
            entry.executor = executor
            entry.takeoverMode = takeoverMode
            entry.takeoverEvidence = takeoverEvidence
            entry.streamId = streamId
            entry.bindingEpoch = bindingEpoch
            // A RINGING receipt selects the active phase of its executor, a terminal one TERMINAL,
            // and RECEIVED keeps the current phase.
            entry.dispatchPhase =
                when (next) {
                    ReceiptState.RINGING ->
                        when (executor) {
                            Executor.PHONE -> DispatchPhase.PHONE_ACTIVE
                            Executor.WATCH -> DispatchPhase.WATCH_ACTIVE
                        }
                    ReceiptState.RECEIVED -> entry.dispatchPhase
                    ReceiptState.STOPPED, ReceiptState.CONFIRMED -> DispatchPhase.TERMINAL
                }
            // The receipt stays pending under its request id until an acknowledgement removes it.
            entry.pending[receipt.requestId] = receipt
            rebuildOutbox()
            return receipt
        }

        // The entry only belongs to the token while its bridge attempt is still the current one.
        private fun entry(token: BridgeToken): Entry? {
            return entries["${token.commandId}:${token.contentHash}"]
                ?.takeIf { it.bridgeAttemptId == token.attemptId }
        }

        /**
         * Only a receipt already pending under its request id triggers an outbox rebuild; an
         * unknown receipt is ignored and not added.
         */
        fun offerKnown(receipt: Receipt) {
            if (pending(receipt.requestId) != null) {
                rebuildOutbox()
            }
        }

        /**
         * Without blocked commands this is the head of the outbox, the first pending receipt in
         * upload order; with blocked commands it scans every pending receipt, not only the first
         * 32, for one whose command is not blocked.
         */
        fun next(blockedCommandKeys: Set<String> = emptySet()): Receipt? {
            rebuildOutbox()
            if (blockedCommandKeys.isEmpty()) {
                return outbox.firstOrNull()?.let { pending(it) }
            }
            return orderedPending().firstOrNull { commandKey(it) !in blockedCommandKeys }
        }

        // Uploads at most as many receipts as were pending at the start; a command whose upload
        // fails or is only partly acknowledged is skipped for the rest of the round.
        internal fun drainRound(
            upload: (Receipt) -> ReceiptAck,
            afterAcknowledge: () -> Unit = DrainRoundAction
        ): Int {
            // Keys of commands whose upload failed or was only partly acknowledged during this
            // round.
            val blockedCommandKeys = LinkedHashSet<String>()
            // Bounding attempts by the pending count at the start keeps the loop finite even if
            // every upload fails.
            val attemptLimit = pendingReceiptCount()
            var attempts = 0
            while (attempts < attemptLimit) {
                val receipt = next(blockedCommandKeys) ?: break
                attempts++
                val ack = runCatching { upload(receipt) }.getOrNull()
                if (ack != null && acceptsAck(receipt, ack)) {
                    val before = pendingReceiptCount()
                    acknowledgeThrough(receipt.commandId, receipt.contentHash, ack.ackThroughSequence)
                    // afterAcknowledge runs only when the acknowledgement removed at least one
                    // pending receipt.
                    if (pendingReceiptCount() < before) {
                        afterAcknowledge()
                    }
                    // Example: a receipt with sequence 2 acknowledged only through 1 stays
                    // pending, and its command is blocked so the loop does not send it again this
                    // round.
                    if (ack.ackThroughSequence < receipt.sequence) {
                        blockedCommandKeys += commandKey(receipt)
                    }
                    continue
                }
                // A refused acknowledgement also blocks the command, so its later receipts wait
                // instead of overtaking the unacknowledged one.
                blockedCommandKeys += commandKey(receipt)
            }
            return attempts
        }

        /**
         * An acknowledgement counts only if it carries the expected contract version, names the
         * same command, content hash and status id as the uploaded receipt, and its sequence lies
         * in the allowed range for that command.
         */
        private fun acceptsAck(receipt: Receipt, ack: ReceiptAck): Boolean {
            return ack.contractVersion == "chonghe3-execution-receipt-v2" &&
                ack.commandId == receipt.commandId &&
                ack.contentHash == receipt.contentHash &&
                ack.statusId == receipt.statusId &&
                canAcknowledgeThrough(receipt.commandId, receipt.contentHash, ack.ackThroughSequence)
        }

        private fun commandKey(receipt: Receipt): String {
            return "${receipt.commandId}:${receipt.contentHash}"
        }

        /**
         * Upload order is occurredAt first, then statusId, then sequence, so receipts with equal
         * times still sort deterministically.
         */
        private fun orderedPending() =
            allPending().sortedWith(
                compareBy<Receipt> { it.occurredAt }
                    .thenBy { it.statusId }
                    .thenBy { it.sequence },
            )

        /**
         * For a known entry any sequence from 0 to its lastSequence passes: with lastSequence 2,
         * acknowledgements through 0, 1 or 2 pass and 3 fails. Without an entry the bound is the
         * highest sequence among matching orphans, and no matching orphan gives false. Negative
         * sequences always fail.
         */
        fun canAcknowledgeThrough(commandId: String, contentHash: String, ackThroughSequence: Long): Boolean {
            val entry = entries["$commandId:$contentHash"]
            if (entry != null) {
                return ackThroughSequence in 0L..entry.lastSequence
            }
            val highestOrphanSequence =
                orphanReceipts.values.asSequence()
                    .filter(CanAcknowledgeThroughOrphanFilter(commandId, contentHash))
                    .maxOfOrNull { it.sequence }
                    ?: return false
            return ackThroughSequence in 0L..highestOrphanSequence
        }

        /**
         * Removes the receipts the acknowledgement filters select from the entry's pending map and
         * from the orphans, then refreshes the outbox; a negative sequence changes nothing.
         */
        fun acknowledgeThrough(commandId: String, contentHash: String, ackThroughSequence: Long) {
            if (ackThroughSequence < 0L) {
                return
            }
            entries["$commandId:$contentHash"]
                ?.pending
                ?.entries
                ?.removeAll(AcknowledgedPendingReceiptFilter(ackThroughSequence))
            orphanReceipts.entries.removeAll(AcknowledgedOrphanReceiptFilter(commandId, contentHash, ackThroughSequence))
            rebuildOutbox()
        }

        /**
         * Acknowledges a pending receipt through its own sequence; an unknown request id is
         * ignored.
         */
        fun uploaded(requestId: String) {
            val receipt = pending(requestId) ?: return
            acknowledgeThrough(receipt.commandId, receipt.contentHash, receipt.sequence)
        }

        /**
         * Writes format version 5 with exactly the four keys parseV5 requires; entries and orphans
         * keep insertion order, and the outbox is stored as request ids.
         */
        fun encode(): JSONObject {
            return JSONObject()
                .put("version", 5)
                .put("entries", JSONArray().apply { entries.values.forEach { put(it.json()) } })
                .put(
                    "orphanReceipts",
                    JSONArray().apply {
                        orphanReceipts.values.forEach { put(it.networkBody()) }
                    },
                )
                .put(
                    "outbox",
                    JSONArray().apply {
                        outbox.forEach { put(it) }
                    },
                )
        }

        /**
         * Rebuilds before counting, so the result is the capped outbox size, at most 32.
         */
        internal fun queuedReferenceCount(): Int { rebuildOutbox(); return outbox.size }

        /**
         * Counts pending receipts of all entries plus orphans, without the outbox cap.
         */
        internal fun pendingReceiptCount(): Int = allPending().size

        /**
         * The outbox holds the request ids of the first 32 pending receipts in upload order; later
         * receipts stay pending and move in as earlier ones are acknowledged.
         */
        private fun rebuildOutbox() {
            outbox.clear()
            orderedPending().take(32).forEach { outbox.addLast(it.requestId) }
        }

        /**
         * Entry receipts come first in entry order, then orphans; orderedPending sorts them
         * afterwards.
         */
        private fun allPending(): List<ThreeEndSu3CommandAdapter.Receipt> =
            entries.values.flatMapTo(mutableListOf()) { it.pending.values } + orphanReceipts.values

        /**
         * Searches the entries first through PendingRequestLookup and falls back to the orphans by
         * request id.
         */
        private fun pending(requestId: String): ThreeEndSu3CommandAdapter.Receipt? =
            entries.values.asSequence().mapNotNull(PendingRequestLookup(requestId)).firstOrNull()
                ?: orphanReceipts[requestId]

        /**
         * Removes whichever entries PruneFilter selects for the given instant.
         */
        private fun prune(now: OffsetDateTime) {
            entries.entries.removeAll(PruneFilter(now))
        }

        /**
         * Mutable per-command record: the command, current receipt state and sequence, dispatch
         * phase, bridge attempt data, executor and takeover details, and receipts waiting for
         * upload. validateV5Entry defines which field combinations each phase may hold when a
         * ledger is loaded.
         */
        class Entry(
            val command: ThreeEndSu3CommandAdapter.Command,
            var state: ThreeEndSu3CommandAdapter.ReceiptState,
            var lastSequence: Long,
            var dispatchPhase: DispatchPhase,
            var bridgeAttemptId: String? = null,
            var bridgePreparedAt: OffsetDateTime? = null,
            var bridgeDecisionDeadlineAt: OffsetDateTime? = null,
            var fallbackReason: FallbackReason? = null,
            var bridgeLossObserved: Boolean = false,
            var executor: ThreeEndSu3CommandAdapter.Executor? = null,
            var takeoverMode: ThreeEndSu3CommandAdapter.TakeoverMode? = null,
            var takeoverEvidence: ThreeEndSu3CommandAdapter.TakeoverEvidence? = null,
            var streamId: String? = null,
            var bindingEpoch: Long? = null,
            var takeoverLeaseUntilEpochMillis: Long? = null,
            var requestedTerminalState: ThreeEndSu3CommandAdapter.ReceiptState? = null,
            val pending: LinkedHashMap<String, ThreeEndSu3CommandAdapter.Receipt> = LinkedHashMap(),
        ) {
            /**
             * Writes all 17 entry fields, using JSON null for absent values, so the key set always
             * equals ENTRY_FIELDS and the exact-key check in parseV5 passes; a field added here
             * must be added to ENTRY_FIELDS too.
             */
            fun json(): JSONObject = JSONObject()
                .put("command", commandJson(command))
                .put("state", state.name)
                .put("lastSequence", lastSequence)
                .put("dispatchPhase", dispatchPhase.name)
                .put("bridgeAttemptId", bridgeAttemptId ?: JSONObject.NULL)
                .put("bridgePreparedAt", bridgePreparedAt?.toString() ?: JSONObject.NULL)
                .put("bridgeDecisionDeadlineAt", bridgeDecisionDeadlineAt?.toString() ?: JSONObject.NULL)
                .put("fallbackReason", fallbackReason?.name ?: JSONObject.NULL)
                .put("bridgeLossObserved", bridgeLossObserved)
                .put("executor", executor?.name ?: JSONObject.NULL)
                .put("takeoverMode", takeoverMode?.name ?: JSONObject.NULL)
                .put("takeoverEvidence", takeoverEvidence?.networkBody() ?: JSONObject.NULL)
                .put("streamId", streamId ?: JSONObject.NULL)
                .put("bindingEpoch", bindingEpoch ?: JSONObject.NULL)
                .put("takeoverLeaseUntilEpochMillis", takeoverLeaseUntilEpochMillis ?: JSONObject.NULL)
                .put("requestedTerminalState", requestedTerminalState?.name ?: JSONObject.NULL)
                .put("pending", JSONArray().apply { pending.values.forEach { put(it.networkBody()) } })

            /**
             * Null when the entry has no bridge attempt id, as with migrated phone entries.
             */
            fun token(): BridgeToken? = bridgeAttemptId?.let { BridgeToken(command.commandId, command.contentHash, it) }

            /**
             * Delegates to LedgerRecoveryPlanActions built for the given expiry instant.
             */
            fun recoveryAction(expiryAt: OffsetDateTime): RecoveryAction? = LedgerRecoveryPlanActions(expiryAt)(this)
            /**
             * A network watch is watch execution that came from a phone fallback and runs on a
             * netwatch stream; an entry claimed through claimWatch leaves IN_FLIGHT without a
             * fallback reason and so never matches.
             */
            val isNetworkWatch: Boolean get() = executor == ThreeEndSu3CommandAdapter.Executor.WATCH &&
                    fallbackReason != null && streamId?.startsWith("netwatch:") == true
        }

        /**
         * Parsing, migration and validation helpers plus the key and receipt factories the ledger
         * shares.
         */
        companion object {
            const val LEDGER_VERSION = 5
            private const val MAX_ACTIVE = 16
            private const val MAX_OUTBOX = 32
            private val BRIDGE_ATTEMPT_ID = Regex("^[A-Za-z0-9][A-Za-z0-9._:-]{0,191}$")
            /**
             * Exact key set a stored takeover evidence object must have.
             */
            private val TAKEOVER_EVIDENCE_FIELDS = setOf(
                "deviceId", "eventKey", "revision", "requestId", "leaseGeneration", "decision", "wearState",
                "alertState", "activeChannels",
            )
            /**
             * Exact top-level keys of a version 4 or 5 ledger.
             */
            private val LEDGER_FIELDS = setOf("version", "entries", "orphanReceipts", "outbox")
            private val ENTRY_FIELDS = setOf(
                "command", "state", "lastSequence", "dispatchPhase", "bridgeAttemptId", "bridgePreparedAt",
                "bridgeDecisionDeadlineAt", "fallbackReason", "bridgeLossObserved", "executor", "takeoverMode",
                "takeoverEvidence", "streamId", "bindingEpoch", "takeoverLeaseUntilEpochMillis",
                "requestedTerminalState", "pending",
            )

            // Version 4 entries lack the lease and requested-terminal-state fields.
            private val V4_ENTRY_FIELDS = ENTRY_FIELDS - setOf("takeoverLeaseUntilEpochMillis", "requestedTerminalState")
            /**
             * Only receipts carrying this contract version are read as current, and acceptsAck
             * requires the same value in an acknowledgement.
             */
            private const val CONTRACT_VERSION = "chonghe3-execution-receipt-v2"

            /**
             * Dispatches on the stored version; optInt yields 0 when the key is missing, which,
             * like any value outside 2 to 5, throws IllegalStateException.
             */
            fun parse(raw: JSONObject): Ledger = when (raw.optInt("version")) {
                2 -> parseV2(raw)
                3 -> parseV3(raw)
                4 -> parseV4(raw)
                5 -> parseV5(raw)
                else -> throw IllegalStateException("su3_delivery_ledger_version_invalid")
            }

            /**
             * Builds a ledger from the pre-ledger keys: a stored active command becomes a RINGING
             * phone entry at sequence 2, and each outbox element becomes an orphan receipt.
             * Elements that fail to parse are skipped one by one, and the result does not pass
             * through validateV5Entry.
             */
            fun migrate(active: ThreeEndSu3CommandAdapter.Command?, outbox: JSONArray): Ledger =
                Ledger().also {
                    if (active != null) it.entries[key(active)] = Entry(active, ReceiptState.RINGING, 2L, DispatchPhase.PHONE_ACTIVE, executor = Executor.PHONE)
                    for (index in 0 until outbox.length()) runCatching {
                        receipt(outbox.getJSONObject(index)).also { receipt -> it.orphanReceipts[receipt.requestId] = receipt }
                    }
                }.apply { rebuildOutbox() }

            /**
             * Version 4 layout with exact ledger and entry keys but no lease or requested end
             * state. A watch entry that was active, released or stopping moves to STOPPING with a
             * requested end of STOPPED and lease 0, since its lease is unknown; other watch
             * entries also get lease 0. Each entry is then validated as version 5.
             */
            private fun parseV4(raw: JSONObject): Ledger {
                require(raw.keys().asSequence().toSet() == LEDGER_FIELDS) { "su3_delivery_ledger_fields_invalid" }
                return Ledger().apply {
                    val values = raw.getJSONArray("entries")
                    for (index in 0 until values.length()) {
                        val value = values.getJSONObject(index)
                        require(value.keys().asSequence().toSet() == V4_ENTRY_FIELDS) {
                            "su3_delivery_entry_fields_invalid"
                        }
                        val command = command(value.getJSONObject("command"))
                        val oldPhase = DispatchPhase.valueOf(value.getString("dispatchPhase"))
                        val oldExecutor = optionalEnum(value, "executor", ParseV4ExecutorExecutorValueOf)
                        val watchLeaseUnknown = oldExecutor == Executor.WATCH && oldPhase in setOf(
                            DispatchPhase.WATCH_ACTIVE,
                            DispatchPhase.WATCH_RELEASED,
                            DispatchPhase.STOPPING
                        )
                        val entry = Entry(
                            command = command,
                            state = ReceiptState.valueOf(value.getString("state")),
                            lastSequence = value.getLong("lastSequence"),
                            dispatchPhase = if (watchLeaseUnknown) DispatchPhase.STOPPING else oldPhase,
                            bridgeAttemptId = optionalString(value, "bridgeAttemptId"),
                            bridgePreparedAt = optionalDateTime(value, "bridgePreparedAt"),
                            bridgeDecisionDeadlineAt = optionalDateTime(value, "bridgeDecisionDeadlineAt"),
                            fallbackReason = optionalEnum(
                                value,
                                "fallbackReason",
                                ParseV4EntryFallbackReasonValueOf
                            ),
                            bridgeLossObserved = value.getBoolean("bridgeLossObserved"),
                            executor = oldExecutor,
                            takeoverMode = optionalEnum(
                                value,
                                "takeoverMode",
                                ParseV4EntryTakeoverModeValueOf
                            ),
                            takeoverEvidence = optionalTakeoverEvidence(value, "takeoverEvidence"),
                            streamId = optionalString(value, "streamId"),
                            bindingEpoch = optionalLong(value, "bindingEpoch"),
                            // A v4 WATCH entry had no compatibility lease.
                            takeoverLeaseUntilEpochMillis = 0L.takeIf {
                                oldExecutor == Executor.WATCH
                            },
                            requestedTerminalState = ReceiptState.STOPPED.takeIf { watchLeaseUnknown },
                        )
                        // Validation runs before pending receipts are attached, so one malformed
                        // entry fails the whole load.
                        validateV5Entry(entry)
                        val pending = value.getJSONArray("pending")
                        for (pendingIndex in 0 until pending.length()) {
                            val receipt = receipt(pending.getJSONObject(pendingIndex))
                            // Each pending receipt must belong to the entry's command and not be
                            // ahead of its last sequence: with lastSequence 2, a receipt of
                            // sequence 3 fails the load.
                            require(
                                receipt.commandId == command.commandId &&
                                    receipt.contentHash == command.contentHash &&
                                    receipt.sequence <= entry.lastSequence
                            ) { "su3_delivery_pending_identity_invalid" }
                            // Two receipts with the same request id fail the load instead of one
                            // replacing the other.
                            require(entry.pending.put(receipt.requestId, receipt) == null) {
                                "su3_delivery_pending_duplicate"
                            }
                        }
                        // Two entries with the same command key fail the load the same way.
                        require(entries.put(key(command), entry) == null) {
                            "su3_delivery_entry_duplicate"
                        }
                    }
                    // Orphans and the outbox are handled last, once all entries exist.
                    parseOrphans(raw, this)
                    rebuildOutbox()
                }
            }

            /**
             * Current layout: every field is read as stored without conversion, then the same
             * validation and pending checks as for version 4 apply.
             */
            private fun parseV5(raw: JSONObject): Ledger {
                require(raw.keys().asSequence().toSet() == LEDGER_FIELDS) { "su3_delivery_ledger_fields_invalid" }
                return Ledger().apply {
                    val values = raw.getJSONArray("entries")
                    for (index in 0 until values.length()) {
                        val value = values.getJSONObject(index)
                        require(value.keys().asSequence().toSet() == ENTRY_FIELDS) {
                            "su3_delivery_entry_fields_invalid"
                        }
                        val command = command(value.getJSONObject("command"))
                        val entry = Entry(
                            command = command,
                            state = ReceiptState.valueOf(value.getString("state")),
                            lastSequence = value.getLong("lastSequence"),
                            dispatchPhase = DispatchPhase.valueOf(value.getString("dispatchPhase")),
                            bridgeAttemptId = optionalString(value, "bridgeAttemptId"),
                            bridgePreparedAt = optionalDateTime(value, "bridgePreparedAt"),
                            bridgeDecisionDeadlineAt = optionalDateTime(value, "bridgeDecisionDeadlineAt"),
                            fallbackReason = optionalEnum(value, "fallbackReason", ParseV5EntryFallbackReasonValueOf),
                            bridgeLossObserved = value.getBoolean("bridgeLossObserved"),
                            executor = optionalEnum(value, "executor", ParseV5EntryExecutorValueOf),
                            takeoverMode = optionalEnum(value, "takeoverMode", ParseV5EntryTakeoverModeValueOf),
                            takeoverEvidence = optionalTakeoverEvidence(value, "takeoverEvidence"),
                            streamId = optionalString(value, "streamId"),
                            bindingEpoch = optionalLong(value, "bindingEpoch"),
                            takeoverLeaseUntilEpochMillis = optionalLong(value, "takeoverLeaseUntilEpochMillis"),
                            requestedTerminalState = optionalEnum(
                                value,
                                "requestedTerminalState",
                                ParseV5EntryReceiptStateValueOf
                            ),
                        )
                        validateV5Entry(entry)
                        val pending = value.getJSONArray("pending")
                        for (pendingIndex in 0 until pending.length()) {
                            val receipt = receipt(pending.getJSONObject(pendingIndex))
                            require(
                                receipt.commandId == command.commandId &&
                                    receipt.contentHash == command.contentHash &&
                                    receipt.sequence <= entry.lastSequence
                            ) { "su3_delivery_pending_identity_invalid" }
                            require(entry.pending.put(receipt.requestId, receipt) == null) {
                                "su3_delivery_pending_duplicate"
                            }
                        }
                        require(entries.put(key(command), entry) == null) {
                            "su3_delivery_entry_duplicate"
                        }
                    }
                    parseOrphans(raw, this)
                    rebuildOutbox()
                }
            }

            /**
             * Version 3 layout, read leniently: no key-set checks, missing entry or pending arrays
             * read as empty, and duplicates overwrite instead of failing. The phase is derived
             * from receipt state and executor, and RECEIVED entries get a built attempt id with
             * issuedAt and expiresAt as preparation time and deadline.
             */
            private fun parseV3(raw: JSONObject): Ledger =
                Ledger().apply {
                    val values = raw.optJSONArray("entries") ?: JSONArray()
                    for (index in 0 until values.length()) {
                        val value = values.getJSONObject(index)
                        val command = command(value.getJSONObject("command"))
                        val state = ReceiptState.valueOf(value.getString("state"))
                        val oldExecutor = optionalEnum(value, "executor", ParseV3ExecutorExecutorValueOf)
                        val oldPhase = migratedPhase(state, oldExecutor)
                        // A ringing watch entry has no known lease, so it moves to STOPPING with
                        // lease 0 and a requested end of STOPPED.
                        val watchLeaseUnknown = oldExecutor == Executor.WATCH &&
                            oldPhase == DispatchPhase.WATCH_ACTIVE
                        val entry = Entry(
                            command = command,
                            state = state,
                            lastSequence = value.getLong("lastSequence"),
                            dispatchPhase = if (watchLeaseUnknown) DispatchPhase.STOPPING else oldPhase,
                            bridgeAttemptId = migratedAttemptId(command, state),
                            bridgePreparedAt = command.issuedAt.takeIf { state == ReceiptState.RECEIVED },
                            bridgeDecisionDeadlineAt = command.expiresAt.takeIf { state == ReceiptState.RECEIVED },
                            executor = oldExecutor,
                            takeoverMode = optionalEnum(value, "takeoverMode", ParseV3EntryTakeoverModeValueOf),
                            takeoverEvidence = optionalTakeoverEvidence(value, "takeoverEvidence"),
                            streamId = optionalString(value, "streamId"),
                            bindingEpoch = optionalLong(value, "bindingEpoch"),
                            takeoverLeaseUntilEpochMillis = 0L.takeIf { oldExecutor == Executor.WATCH },
                            requestedTerminalState = ReceiptState.STOPPED.takeIf { watchLeaseUnknown },
                        )
                        validateV5Entry(entry)
                        val pending = value.optJSONArray("pending") ?: JSONArray()
                        for (pendingIndex in 0 until pending.length()) {
                            val receipt = receipt(pending.getJSONObject(pendingIndex))
                            entry.pending[receipt.requestId] = receipt
                        }
                        entries[key(command)] = entry
                    }
                    parseOrphans(raw, this)
                    rebuildOutbox()
                }

            // Older entries carry no dispatch phase; it is derived from the stored receipt state,
            // treating every non-received entry as executed on the phone.
            @Throws(JSONException::class)
            private fun parseV2(raw: JSONObject): Ledger {
                val ledger = Ledger()
                val values = raw.optJSONArray("entries") ?: JSONArray()
                for (index in 0 until values.length()) {
                    val value = values.getJSONObject(index)
                    val command = command(value.getJSONObject("command"))
                    val state = ReceiptState.valueOf(value.getString("state"))
                    val executor = if (state == ReceiptState.RECEIVED) {
                        null
                    } else {
                        Executor.PHONE
                    }
                    // The last sequence is taken from the state itself, so it always meets the
                    // sequence check in validateV5Entry; fallback, takeover and lease fields stay
                    // unset.
                    val entry = Entry(
                        command,
                        state,
                        state.sequence,
                        migratedPhase(state, executor),
                        migratedAttemptId(command, state),
                        if (state == ReceiptState.RECEIVED) command.issuedAt else null,
                        if (state == ReceiptState.RECEIVED) command.expiresAt else null,
                        executor = executor,
                    )
                    validateV5Entry(entry)
                    val pending = value.optJSONArray("pending") ?: JSONArray()
                    for (pendingIndex in 0 until pending.length()) {
                        val receipt = receipt(pending.getJSONObject(pendingIndex))
                        entry.pending[receipt.requestId] = receipt
                    }
                    ledger.entries[key(command)] = entry
                }
                parseOrphans(raw, ledger)
                ledger.rebuildOutbox()
                return ledger
            }

            /**
             * Orphans are read the same way for every version; a repeated request id fails the
             * load.
             */
            @Throws(JSONException::class)
            private fun parseOrphans(raw: JSONObject, ledger: Ledger) {
                val orphanValues = raw.optJSONArray("orphanReceipts") ?: JSONArray()
                for (index in 0 until orphanValues.length()) {
                    val receipt = receipt(orphanValues.getJSONObject(index))
                    require(ledger.orphanReceipts.put(receipt.requestId, receipt) == null) {
                        "su3_delivery_orphan_duplicate"
                    }
                }
            }

            /**
             * RECEIVED maps to PREPARED, RINGING to the active phase of its executor with anything
             * but WATCH counted as phone, and both terminal states to TERMINAL.
             */
            private fun migratedPhase(
                state: ReceiptState,
                executor: Executor?,
            ): DispatchPhase = when (state) {
                ReceiptState.RECEIVED -> DispatchPhase.PREPARED
                ReceiptState.RINGING -> if (executor == Executor.WATCH) {
                    DispatchPhase.WATCH_ACTIVE
                } else {
                    DispatchPhase.PHONE_ACTIVE
                }
                ReceiptState.STOPPED,
                ReceiptState.CONFIRMED,
                -> DispatchPhase.TERMINAL
            }

            /**
             * Builds an attempt id from at most the first 32 characters of the content hash for
             * entries still RECEIVED, and none for other states; validateV5Entry then checks it
             * against BRIDGE_ATTEMPT_ID like any other.
             */
            private fun migratedAttemptId(
                command: Command,
                state: ReceiptState,
            ): String? = if (state == ReceiptState.RECEIVED) {
                "migrated-v3-${command.contentHash.take(32)}"
            } else {
                null
            }

            /**
             * Enforces the field combinations each phase may hold, throwing
             * IllegalArgumentException at the first violation, and finally requires lastSequence
             * to equal the sequence of the state.
             */
            private fun validateV5Entry(entry: Entry) {
                when (entry.dispatchPhase) {
                    DispatchPhase.PREPARED,
                    DispatchPhase.IN_FLIGHT,
                    -> {
                        // Pre-dispatch entries must still be RECEIVED with no executor or reason,
                        // a valid attempt id, and a deadline between preparation time and command
                        // expiry; a missing deadline or preparation time throws from
                        // requireNotNull.
                        require(
                            entry.state == ReceiptState.RECEIVED &&
                                entry.executor == null &&
                                entry.fallbackReason == null &&
                                entry.bridgeAttemptId?.let(
                                    BRIDGE_ATTEMPT_ID::matches,
                                ) == true &&
                                !requireNotNull(
                                    entry.bridgeDecisionDeadlineAt,
                                ).isBefore(requireNotNull(entry.bridgePreparedAt)) &&
                                !requireNotNull(
                                    entry.bridgeDecisionDeadlineAt,
                                ).isAfter(entry.command.expiresAt)
                        )
                    }
                    DispatchPhase.PHONE_SELECTED -> {
                        // A phone-selected entry has the same bridge requirements plus a permitted
                        // fallback reason and no takeover, lease or stop details at all.
                        require(
                            entry.state == ReceiptState.RECEIVED &&
                                entry.executor == null &&
                                entry.fallbackReason in PHONE_SELECTION_REASONS &&
                                entry.takeoverMode == null &&
                                entry.takeoverEvidence == null &&
                                entry.streamId == null &&
                                entry.bindingEpoch == null &&
                                entry.takeoverLeaseUntilEpochMillis == null &&
                                entry.requestedTerminalState == null &&
                                entry.bridgeAttemptId?.let(
                                    BRIDGE_ATTEMPT_ID::matches,
                                ) == true &&
                                !requireNotNull(
                                    entry.bridgeDecisionDeadlineAt,
                                ).isBefore(requireNotNull(entry.bridgePreparedAt)) &&
                                !requireNotNull(
                                    entry.bridgeDecisionDeadlineAt,
                                ).isAfter(entry.command.expiresAt)
                        )
                    }
                    // Phone execution requires only the RINGING state and the PHONE executor;
                    // takeover fields are not checked.
                    DispatchPhase.PHONE_ACTIVE -> {
                        require(
                            entry.state == ReceiptState.RINGING &&
                                entry.executor == Executor.PHONE
                        )
                    }
                    DispatchPhase.WATCH_ACTIVE,
                    DispatchPhase.WATCH_RELEASED,
                    -> {
                        // Active or released watch sessions need every takeover detail and a
                        // lease, which is why migration gives old watch entries a lease of 0.
                        require(
                            entry.state == ReceiptState.RINGING &&
                                entry.executor == Executor.WATCH &&
                                entry.takeoverMode != null &&
                                entry.takeoverEvidence != null &&
                                entry.streamId != null &&
                                entry.bindingEpoch != null &&
                                entry.takeoverLeaseUntilEpochMillis != null
                        )
                    }
                    DispatchPhase.STOPPING -> {
                        // Stopping additionally needs a terminal requested end state, STOPPED or
                        // CONFIRMED.
                        require(
                            entry.state == ReceiptState.RINGING &&
                                entry.executor == Executor.WATCH &&
                                entry.takeoverMode != null &&
                                entry.takeoverEvidence != null &&
                                entry.streamId != null &&
                                entry.bindingEpoch != null &&
                                entry.takeoverLeaseUntilEpochMillis != null &&
                                entry.requestedTerminalState.let { requested ->
                                    requested != null && requested.isTerminal
                                }
                        )
                    }
                    // Terminal entries only need a terminal state; leftover takeover fields are
                    // allowed.
                    DispatchPhase.TERMINAL -> {
                        require(entry.state.isTerminal)
                    }
                }
                require(entry.lastSequence == entry.state.sequence) {
                    "su3_delivery_sequence_invalid"
                }
            }

            /**
             * Each receipt gets a fresh random request id with the su3s_ prefix; the other fields
             * are filled in by ThreeEndSu3CommandAdapter.receipt.
             */
            private fun newReceipt(
                command: Command,
                sequence: Long,
                state: ReceiptState,
                executor: Executor? = null,
                takeoverMode: TakeoverMode? = null,
                takeoverEvidence: TakeoverEvidence? = null,
                streamId: String? = null,
                bindingEpoch: Long? = null,
                now: OffsetDateTime,
            ): Receipt = ThreeEndSu3CommandAdapter.receipt(
                command,
                "su3s_${UUID.randomUUID()}",
                sequence,
                state,
                executor,
                takeoverMode,
                takeoverEvidence,
                streamId,
                bindingEpoch,
                now,
            )

            /**
             * Ledger map key: command id and content hash joined by a colon, so a resent command
             * with changed content gets its own entry.
             */
            private fun key(command: Command): String =
                "${command.commandId}:${command.contentHash}"

            @Throws(JSONException::class)
            private fun commandJson(command: Command): JSONObject = JSONObject()
                .put("commandId", command.commandId)
                .put("userId", command.userId)
                .put("source", command.source)
                .put("version", command.version)
                .put("issuedAt", command.issuedAt.toString())
                .put("expiresAt", command.expiresAt.toString())
                .put("contentHash", command.contentHash)
                .put("title", command.title)
                .put("body", command.body)
                .put("sound", command.sound)
                .put("vibration", command.vibration)
                .put("notification", command.notification)
                .put("wakeScreen", command.wakeScreen)

            /**
             * Every field is required; a missing key throws JSONException, and a timestamp
             * OffsetDateTime cannot parse throws from OffsetDateTime.parse.
             */
            @Throws(JSONException::class)
            internal fun command(v: JSONObject): Command = Command(
                commandId = v.getString("commandId"),
                userId = v.getString("userId"),
                source = v.getString("source"),
                version = v.getString("version"),
                issuedAt = OffsetDateTime.parse(v.getString("issuedAt")),
                expiresAt = OffsetDateTime.parse(v.getString("expiresAt")),
                contentHash = v.getString("contentHash"),
                title = v.getString("title"),
                body = v.getString("body"),
                sound = v.getBoolean("sound"),
                vibration = v.getBoolean("vibration"),
                notification = v.getBoolean("notification"),
                wakeScreen = v.getBoolean("wakeScreen"),
            )

            /**
             * Reads a receipt either in the current contract form or as a legacy receipt, which is
             * upgraded into the current form.
             */
            @Throws(JSONException::class)
            private fun receipt(value: JSONObject): Receipt {
                // Any other or missing contract version takes the legacy path below.
                if (value.optString("contractVersion") == CONTRACT_VERSION) {
                    return Receipt(
                        contractVersion = value.getString("contractVersion"),
                        commandId = value.getString("commandId"),
                        contentHash = value.getString("contentHash"),
                        statusId = value.getString("statusId"),
                        sequence = value.getLong("sequence"),
                        requestId = value.getString("requestId"),
                        state = ReceiptState.valueOf(value.getString("state")),
                        executor = optionalEnum(value, "executor", ReceiptExecutorValueOf),
                        takeoverMode = optionalEnum(value, "takeoverMode", ReceiptTakeoverModeValueOf),
                        takeoverEvidence = optionalTakeoverEvidence(value, "takeoverEvidence"),
                        streamId = optionalString(value, "streamId"),
                        bindingEpoch = optionalLong(value, "bindingEpoch"),
                        occurredAt = value.getString("occurredAt"),
                    )
                }

                // Legacy receipts are upgraded: the status id is derived deterministically from the request id.
                val state = ReceiptState.valueOf(value.getString("state"))
                val requestId = value.getString("requestId")
                val commandId = value.getString("commandId")
                val contentHash = value.getString("contentHash")
                // UUID.nameUUIDFromBytes hashes the request id into a name-based UUID, so reading
                // the same legacy receipt again yields the same status id and acknowledgements
                // keep matching.
                val statusId = "su3s_legacy_${
                    UUID.nameUUIDFromBytes(requestId.toByteArray(Charsets.UTF_8))
                }"
                // Legacy receipts take their sequence from the state and an executor of PHONE
                // unless still RECEIVED, with no takeover details.
                return Receipt(
                    contractVersion = CONTRACT_VERSION,
                    commandId = commandId,
                    contentHash = contentHash,
                    statusId = statusId,
                    sequence = state.sequence,
                    requestId = requestId,
                    state = state,
                    executor = if (state == ReceiptState.RECEIVED) {
                        null
                    } else {
                        Executor.PHONE
                    },
                    takeoverMode = null,
                    takeoverEvidence = null,
                    streamId = null,
                    bindingEpoch = null,
                    occurredAt = value.getString("occurredAt"),
                )
            }

            /**
             * Absent keys and explicit JSON nulls both read as null.
             */
            @Throws(JSONException::class)
            private fun optionalString(value: JSONObject, key: String): String? =
                if (value.has(key) && !value.isNull(key)) value.getString(key) else null

            @Throws(JSONException::class)
            private fun optionalLong(value: JSONObject, key: String): Long? =
                if (value.has(key) && !value.isNull(key)) value.getLong(key) else null

            @Throws(JSONException::class)
            private fun optionalDateTime(value: JSONObject, key: String): OffsetDateTime? =
                optionalString(value, key)?.let { OffsetDateTime.parse(it) }

            // Evidence must carry exactly the expected fields and distinct channels.
            private fun optionalTakeoverEvidence(value: JSONObject, key: String): ThreeEndSu3CommandAdapter.TakeoverEvidence? {
                if (!value.has(key) || value.isNull(key)) return null
                val raw = value.getJSONObject(key)
                require(raw.keys().asSequence().toSet() == TAKEOVER_EVIDENCE_FIELDS) { "su3_takeover_evidence_fields_invalid" }
                val lanes = raw.getJSONArray("activeChannels")
                val values = List(lanes.length(), lanes::getString)
                // Duplicates are checked on the raw list because converting it to a set would hide
                // them: an activeChannels array with the same channel twice fails here.
                require(values.size == values.toSet().size) { "su3_takeover_channels_invalid" }
                // An unknown wearState name makes valueOf throw IllegalArgumentException.
                return ThreeEndSu3CommandAdapter.TakeoverEvidence(
                    deviceId = raw.getString("deviceId"),
                    eventKey = raw.getString("eventKey"),
                    revision = raw.getString("revision"),
                    requestId = raw.getString("requestId"),
                    leaseGeneration = raw.getLong("leaseGeneration"),
                    decision = raw.getString("decision"),
                    wearState = ThreeEndSu3CommandAdapter.WearState.valueOf(raw.getString("wearState")),
                    alertState = raw.getString("alertState"),
                    activeChannels = values.toSet(),
                )
            }

            /**
             * parse runs only on present, non-null values and may throw for a name the enum does
             * not know.
             */
            private fun <T> optionalEnum(value: JSONObject, key: String, parse: (String) -> T): T? =
                optionalString(value, key)?.let(parse)
        }
    }
}
