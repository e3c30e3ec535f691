package com.zalvato.threeendapp.core

import com.zalvato.threeendapp.core.ThreeEndSu3CommandAdapter.Command
import com.zalvato.threeendapp.core.ThreeEndSu3CommandAdapter.Executor
import com.zalvato.threeendapp.core.ThreeEndSu3CommandAdapter.Receipt
import com.zalvato.threeendapp.core.ThreeEndSu3CommandAdapter.ReceiptState
import com.zalvato.threeendapp.core.ThreeEndSu3CommandAdapter.TakeoverEvidence
import com.zalvato.threeendapp.core.ThreeEndSu3CommandAdapter.TakeoverMode
import java.time.OffsetDateTime
import java.util.LinkedHashMap
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Every phase-specific rule below is enforced at load time, so a stored entry that breaks one
 * fails the whole parse instead of being skipped.
 */
internal object ThreeEndSu3DurableState {
    /**
     * PHONE_SELECTED entries may carry any pre-dispatch phone reason, plus a remote phone
     * confirmation.
     */
    private val PHONE_SELECTION_REASONS = PRE_DISPATCH_PHONE_REASONS + FallbackReason.REMOTE_PHONE_CONFIRMED

    enum class DispatchPhase {
        PREPARED,
        IN_FLIGHT,
        PHONE_SELECTED,
        PHONE_ACTIVE,
        WATCH_ACTIVE,
        STOPPING,
        WATCH_RELEASED,
        TERMINAL,
    }

    class Ledger {
        private val entries: LinkedHashMap<String, Entry>
        private val orphanReceipts: LinkedHashMap<String, Receipt>

        companion object {
            private const val CONTRACT_VERSION = "chonghe3-execution-receipt-v2"
            private val BRIDGE_ATTEMPT_ID =
                Regex("""^[A-Za-z0-9][A-Za-z0-9._:-]{0,191}$""")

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
                    // Older data has no executor, so anything past RECEIVED is assigned to the
                    // phone. This means migratedPhase never yields WATCH_ACTIVE here.
                    val executor = if (state == ReceiptState.RECEIVED) {
                        null
                    } else {
                        Executor.PHONE
                    }
                    // For RECEIVED, the prepared time is issuedAt and the decision deadline is
                    // expiresAt. The PREPARED check therefore passes only when expiresAt is not
                    // before issuedAt.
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
                    // A broken rule throws IllegalArgumentException, not JSONException, so callers
                    // must catch both.
                    validateV5Entry(entry)
                    val pending = value.optJSONArray("pending") ?: JSONArray()
                    for (pendingIndex in 0 until pending.length()) {
                        val receipt = receipt(pending.getJSONObject(pendingIndex))
                        // Pending receipts are keyed by requestId. A repeated requestId silently
                        // replaces the earlier one, unlike orphans, where it is rejected.
                        entry.pending[receipt.requestId] = receipt
                    }
                    // Two stored entries with the same commandId and content hash collapse into
                    // one, and the later one wins.
                    ledger.entries[key(command)] = entry
                }
                parseOrphans(raw, ledger)
                // The outbox is rebuilt only after every entry and orphan has been loaded.
                ledger.rebuildOutbox()
                return ledger
            }

            @Throws(JSONException::class)
            private fun parseOrphans(raw: JSONObject, ledger: Ledger) {
                val orphanValues = raw.optJSONArray("orphanReceipts") ?: JSONArray()
                for (index in 0 until orphanValues.length()) {
                    val receipt = receipt(orphanValues.getJSONObject(index))
                    // A duplicate orphan requestId rejects the whole ledger.
                    require(ledger.orphanReceipts.put(receipt.requestId, receipt) == null) {
                        "su3_delivery_orphan_duplicate"
                    }
                }
            }

            // TERMINAL covers both STOPPED and CONFIRMED. Only a watch executor maps RINGING to
            // WATCH_ACTIVE.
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

            // Only RECEIVED entries need an attempt id. The result is "migrated-v3-" plus at most
            // 32 hash characters, 44 at most, within the pattern's 192 limit. It matches only if
            // the hash uses letters, digits or ._:-
            private fun migratedAttemptId(
                command: Command,
                state: ReceiptState,
            ): String? = if (state == ReceiptState.RECEIVED) {
                "migrated-v3-${command.contentHash.take(32)}"
            } else {
                null
            }

            // Each phase pins the receipt state, the executor and which takeover fields may be
            // set. requireNotNull also throws here when a PREPARED, IN_FLIGHT or PHONE_SELECTED
            // entry lacks its bridge times.
            private fun validateV5Entry(entry: Entry) {
                when (entry.dispatchPhase) {
                    DispatchPhase.PREPARED,
                    DispatchPhase.IN_FLIGHT,
                    -> {
                        // The decision deadline must lie between the prepared time and the
                        // command's expiry, both ends inclusive.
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
                    // Once the phone is chosen, no watch takeover, stream or binding data may
                    // remain on the entry.
                    DispatchPhase.PHONE_SELECTED -> {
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
                    DispatchPhase.PHONE_ACTIVE -> {
                        require(
                            entry.state == ReceiptState.RINGING &&
                                entry.executor == Executor.PHONE
                        )
                    }
                    DispatchPhase.WATCH_ACTIVE,
                    DispatchPhase.WATCH_RELEASED,
                    -> {
                        // A watch-held entry needs the full takeover binding: mode, evidence,
                        // stream, epoch and lease.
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
                    // Stopping also needs a terminal target state to have been requested.
                    DispatchPhase.STOPPING -> {
                        require(
                            entry.state == ReceiptState.RINGING &&
                                entry.executor == Executor.WATCH &&
                                entry.takeoverMode != null &&
                                entry.takeoverEvidence != null &&
                                entry.streamId != null &&
                                entry.bindingEpoch != null &&
                                entry.takeoverLeaseUntilEpochMillis != null &&
                                entry.requestedTerminalState.let { requested ->
                                    requested != null && isTerminal(requested)
                                }
                        )
                    }
                    DispatchPhase.TERMINAL -> {
                        require(isTerminal(entry.state))
                    }
                }
                // The stored sequence must equal the one implied by the current state. This holds
                // for every phase, including after migration.
                require(entry.lastSequence == entry.state.sequence) {
                    "su3_delivery_sequence_invalid"
                }
            }

            // Each new receipt gets a fresh random status id, so two receipts never share one even
            // for the same state.
            private fun newReceipt(
                command: Command,
                sequence: Long,
                state: ReceiptState,
                executor: Executor?,
                takeoverMode: TakeoverMode?,
                takeoverEvidence: TakeoverEvidence?,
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

            // The same commandId with a different content hash is tracked as a separate entry.
            private fun key(command: Command): String =
                "${command.commandId}:${command.contentHash}"

            // Timestamps are written with toString so that command() can read them back with
            // OffsetDateTime.parse. Keys must stay in step with command().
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

            // Every field is required. A missing key or a wrong type throws JSONException.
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

            @Throws(JSONException::class)
            private fun receipt(value: JSONObject): Receipt {
                // A receipt already on the current contract is read as stored, including its
                // sequence and takeover fields.
                if (value.optString("contractVersion") == CONTRACT_VERSION) {
                    return Receipt(
                        contractVersion = value.getString("contractVersion"),
                        commandId = value.getString("commandId"),
                        contentHash = value.getString("contentHash"),
                        statusId = value.getString("statusId"),
                        sequence = value.getLong("sequence"),
                        requestId = value.getString("requestId"),
                        state = ReceiptState.valueOf(value.getString("state")),
                        executor = optionalEnum(value, "executor") {
                            Executor.valueOf(it)
                        },
                        takeoverMode = optionalEnum(value, "takeoverMode") {
                            TakeoverMode.valueOf(it)
                        },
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
                // A name-based UUID of the request id gives the same status id on every reload.
                // For example, the same requestId always maps to the same su3s_legacy_ value.
                val statusId = "su3s_legacy_${
                    UUID.nameUUIDFromBytes(requestId.toByteArray(Charsets.UTF_8))
                }"
                // Upgraded receipts take the sequence implied by their state, are attributed to
                // the phone past RECEIVED, and carry no takeover data.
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

            // An absent key and an explicit JSON null both read as null.
            @Throws(JSONException::class)
            private fun optionalString(value: JSONObject, key: String): String? =
                if (value.has(key) && !value.isNull(key)) value.getString(key) else null

            @Throws(JSONException::class)
            private fun optionalLong(value: JSONObject, key: String): Long? =
                if (value.has(key) && !value.isNull(key)) value.getLong(key) else null

            // A present value must be ISO-8601 text, or parsing throws.
            @Throws(JSONException::class)
            private fun optionalDateTime(value: JSONObject, key: String): OffsetDateTime? =
                optionalString(value, key)?.let { OffsetDateTime.parse(it) }
        }
    }
}
