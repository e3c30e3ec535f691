package com.zalvato.threeendapp.core

import com.zalvato.threeendapp.core.ThreeEndSu3CommandAdapter.Executor
import com.zalvato.threeendapp.core.ThreeEndSu3CommandAdapter.ReceiptState
import com.zalvato.threeendapp.core.ThreeEndSu3CommandAdapter.TakeoverMode
import java.time.OffsetDateTime
import kotlin.collections.ArrayDeque
import org.json.JSONArray
import org.json.JSONObject

object ThreeEndSu3DurableState {
    enum class DispatchPhase { PREPARED, IN_FLIGHT, PHONE_SELECTED, PHONE_ACTIVE, WATCH_ACTIVE, STOPPING, WATCH_RELEASED, TERMINAL }

    enum class FallbackReason { BRIDGE_UNAVAILABLE, REMOTE_PHONE_CONFIRMED, TIMEOUT, BINDER_DIED, INVALID_DECISION, PROCESS_RECOVERY }

    internal class Ledger private constructor(
        private val entries: LinkedHashMap<String, Entry>,
        private val orphanReceipts: LinkedHashMap<String, ThreeEndSu3CommandAdapter.Receipt>,
        private val outbox: ArrayDeque<String>
    ) {
        /**
         * The outbox is rebuilt first so the count reflects the current pending receipts, capped
         * at 32.
         */
        internal fun queuedReferenceCount(): Int { rebuildOutbox(); return outbox.size }

        internal fun pendingReceiptCount(): Int = allPending().size

        /**
         * The outbox is derived state. It is rebuilt from pending receipts and holds at most 32
         * requestIds, so 40 pending receipts give 32 queued references.
         */
        private fun rebuildOutbox() {
            outbox.clear()
            orderedPending().take(32).forEach { outbox.addLast(it.requestId) }
        }

        /**
         * Counts receipts held by entries plus orphan receipts.
         */
        private fun allPending(): List<ThreeEndSu3CommandAdapter.Receipt> =
            entries.values.flatMapTo(mutableListOf()) { it.pending.values } + orphanReceipts.values

        /**
         * Receipts held by entries are found before orphan receipts with the same requestId.
         */
        private fun pending(requestId: String): ThreeEndSu3CommandAdapter.Receipt? =
            entries.values.asSequence().mapNotNull { it.pending[requestId] }.firstOrNull()
                ?: orphanReceipts[requestId]

        private fun prune(now: OffsetDateTime) {
            // An entry is removed only once it has no pending receipts and its command's expiresAt
            // is at or before now. An entry with pending receipts is kept even after expiry.
            entries.entries.removeAll { (_, entry) -> entry.pending.isEmpty() && !entry.command.expiresAt.isAfter(now) }
        }

        companion object {
            private val LEDGER_FIELDS = setOf("version", "entries", "orphanReceipts", "outbox")
            /**
             * A v4 entry carries exactly the v5 entry fields minus the two that v5 introduced.
             * Either field appearing in a v4 entry is rejected.
             */
            private val V4_ENTRY_FIELDS = ENTRY_FIELDS - setOf(
                "takeoverLeaseUntilEpochMillis",
                "requestedTerminalState"
            )

            /**
             * A missing or non-numeric version reads as 0 through optInt and is rejected with the
             * other unknown versions.
             */
            fun parse(raw: JSONObject): Ledger = when (raw.optInt("version")) {
                2 -> parseV2(raw)
                3 -> parseV3(raw)
                4 -> parseV4(raw)
                5 -> parseV5(raw)
                else -> throw IllegalStateException("su3_delivery_ledger_version_invalid")
            }

            /**
             * The active command becomes a phone-run RINGING entry at sequence 2. Every readable
             * outbox object becomes an orphan receipt.
             */
            fun migrate(active: ThreeEndSu3CommandAdapter.Command?, outbox: JSONArray): Ledger =
                Ledger().also {
                    if (active != null) it.entries[key(active)] = Entry(active, ReceiptState.RINGING, 2L, DispatchPhase.PHONE_ACTIVE, executor = Executor.PHONE)
                    // An outbox item that fails to parse is skipped, not fatal. A later item with
                    // the same requestId replaces the earlier one.
                    for (index in 0 until outbox.length()) runCatching {
                        receipt(outbox.getJSONObject(index)).also { receipt -> it.orphanReceipts[receipt.requestId] = receipt }
                    }
                }.apply { rebuildOutbox() }

            private fun parseV4(raw: JSONObject): Ledger {
                // The stored keys must be exactly the four ledger fields, so a missing or extra
                // field rejects the whole ledger instead of being ignored.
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
                        val oldExecutor = optionalEnum(value, "executor", Executor::valueOf)
                        // A v4 entry did not record whether the watch still held the stream. A
                        // WATCH entry in an active, released or stopping phase is therefore
                        // reopened as STOPPING with STOPPED requested, so the stop is driven again
                        // rather than assumed done.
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
                                FallbackReason::valueOf
                            ),
                            bridgeLossObserved = value.getBoolean("bridgeLossObserved"),
                            executor = oldExecutor,
                            takeoverMode = optionalEnum(
                                value,
                                "takeoverMode",
                                TakeoverMode::valueOf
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
                        // Validation runs on the migrated values, before any pending receipt is
                        // attached, so a v4 entry must also satisfy v5 rules.
                        validateV5Entry(entry)
                        val pending = value.getJSONArray("pending")
                        for (pendingIndex in 0 until pending.length()) {
                            val receipt = receipt(pending.getJSONObject(pendingIndex))
                            // A pending receipt must belong to this entry's command and content,
                            // and must not be ahead of the last sequence the entry recorded.
                            require(
                                receipt.commandId == command.commandId &&
                                    receipt.contentHash == command.contentHash &&
                                    receipt.sequence <= entry.lastSequence
                            ) { "su3_delivery_pending_identity_invalid" }
                            // A repeated requestId within one entry is rejected rather than
                            // overwritten.
                            require(entry.pending.put(receipt.requestId, receipt) == null) {
                                "su3_delivery_pending_duplicate"
                            }
                        }
                        // Two entries mapping to the same key are rejected, so no stored entry is
                        // silently dropped.
                        require(entries.put(key(command), entry) == null) {
                            "su3_delivery_entry_duplicate"
                        }
                    }
                    // Orphans are read after entries, and the outbox is rebuilt last, because it
                    // is built from the pending receipts in both maps.
                    parseOrphans(raw, this)
                    rebuildOutbox()
                }
            }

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
                            fallbackReason = optionalEnum(value, "fallbackReason", FallbackReason::valueOf),
                            bridgeLossObserved = value.getBoolean("bridgeLossObserved"),
                            executor = optionalEnum(value, "executor", Executor::valueOf),
                            takeoverMode = optionalEnum(value, "takeoverMode", TakeoverMode::valueOf),
                            takeoverEvidence = optionalTakeoverEvidence(value, "takeoverEvidence"),
                            streamId = optionalString(value, "streamId"),
                            bindingEpoch = optionalLong(value, "bindingEpoch"),
                            takeoverLeaseUntilEpochMillis = optionalLong(value, "takeoverLeaseUntilEpochMillis"),
                            requestedTerminalState = optionalEnum(
                                value,
                                "requestedTerminalState",
                                ReceiptState::valueOf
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
             * v3 is read leniently. Missing arrays become empty, the key set is not checked,
             * pending receipts are not matched to their command, and later duplicates overwrite
             * earlier ones.
             */
            private fun parseV3(raw: JSONObject): Ledger =
                Ledger().apply {
                    val values = raw.optJSONArray("entries") ?: JSONArray()
                    for (index in 0 until values.length()) {
                        val value = values.getJSONObject(index)
                        val command = command(value.getJSONObject("command"))
                        val state = ReceiptState.valueOf(value.getString("state"))
                        val oldExecutor = optionalEnum(value, "executor", Executor::valueOf)
                        val oldPhase = migratedPhase(state, oldExecutor)
                        // Unlike v4, only WATCH_ACTIVE counts as an unknown lease here, because
                        // the v3 phase is derived from state and executor rather than stored.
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
                            takeoverMode = optionalEnum(value, "takeoverMode", TakeoverMode::valueOf),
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

        }
    }
}
