package com.zalvato.threeendapp.core

import com.zalvato.threeendapp.core.ThreeEndSu3CommandAdapter.Command
import com.zalvato.threeendapp.core.ThreeEndSu3CommandAdapter.Executor
import com.zalvato.threeendapp.core.ThreeEndSu3CommandAdapter.ReceiptAck
import com.zalvato.threeendapp.core.ThreeEndSu3CommandAdapter.Receipt
import com.zalvato.threeendapp.core.ThreeEndSu3CommandAdapter.ReceiptState
import com.zalvato.threeendapp.core.ThreeEndSu3CommandAdapter.TakeoverEvidence
import com.zalvato.threeendapp.core.ThreeEndSu3CommandAdapter.TakeoverMode
import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONObject

object ThreeEndSu3DurableState {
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

    class Ledger(
        private val entries: LinkedHashMap<String, Entry>,
        private val orphanReceipts: LinkedHashMap<String, Receipt>,
        private val outbox: ArrayDeque<String>
    ) {
        fun active(commandId: String, contentHash: String, expiryAt: OffsetDateTime): Command? {
            val entry = entries["$commandId:$contentHash"]
            // The command must expire strictly after expiryAt; one expiring at that exact instant
            // is no longer active.
            if (entry == null || isTerminal(entry.state) || !entry.command.expiresAt.isAfter(expiryAt)) {
                return null
            }
            return entry.command
        }

        fun recoveryPlan(
            expectedUserId: String,
            now: OffsetDateTime,
            expiryAt: OffsetDateTime = now
        ): List<RecoveryAction> {
            // Only the expected user's entries are planned, and entries with no recovery action
            // are left out.
            return entries.values.asSequence()
                .filter { it.command.userId == expectedUserId }
                .mapNotNull { it.recoveryAction(expiryAt) }
                .toList()
        }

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
            // A command whose expiry is at or before now is never marked ringing.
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

        fun markRinging(command: Command, now: OffsetDateTime): Receipt? {
            return markRinging(command, Executor.PHONE, null, null, null, null, now)
        }

        fun terminal(command: Command, state: ReceiptState, now: OffsetDateTime): Receipt? {
            if (!isTerminal(state)) {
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

        fun observeStopping(
            commandId: String,
            contentHash: String,
            streamId: String?,
            bindingEpoch: Long,
            takeoverLeaseUntilEpochMillis: Long
        ): Boolean {
            // Entries are keyed as commandId:contentHash, the same form commandKey builds.
            val entry = entries["$commandId:$contentHash"] ?: return false
            if (entry.dispatchPhase !in
                setOf(DispatchPhase.WATCH_ACTIVE, DispatchPhase.WATCH_RELEASED, DispatchPhase.STOPPING)
            ) {
                return false
            }
            // The stream id must match exactly, with null matching only null; the epoch is
            // compared only when the entry already holds one.
            if (entry.streamId != streamId || (entry.bindingEpoch?.let { it != bindingEpoch } == true)) {
                return false
            }
            entry.dispatchPhase = DispatchPhase.STOPPING
            // A terminal state asked for earlier is kept, and STOPPED is only the default.
            entry.requestedTerminalState = entry.requestedTerminalState ?: ReceiptState.STOPPED
            // The lease only ever grows, and a missing lease counts as 0, so a late observation
            // with an older lease cannot shorten it.
            entry.takeoverLeaseUntilEpochMillis =
                maxOf(entry.takeoverLeaseUntilEpochMillis ?: 0L, takeoverLeaseUntilEpochMillis)
            return true
        }

        fun completeStopped(
            commandId: String,
            contentHash: String,
            streamId: String?,
            bindingEpoch: Long,
            now: OffsetDateTime
        ): StopCompletion {
            val entry = entries["$commandId:$contentHash"] ?: return StopCompletion.Stale
            // This is checked before the phase filter so that a repeated stop report is told apart
            // from one that no longer applies.
            if (entry.dispatchPhase == DispatchPhase.TERMINAL) {
                return StopCompletion.Duplicate
            }
            if (entry.dispatchPhase !in
                setOf(DispatchPhase.WATCH_ACTIVE, DispatchPhase.WATCH_RELEASED, DispatchPhase.STOPPING)
            ) {
                return StopCompletion.Stale
            }
            // Unlike observeStopping, an entry with no stream id accepts a completion from any
            // stream, and an entry with no binding epoch accepts any epoch.
            if (entry.streamId != null && entry.streamId != streamId) {
                return StopCompletion.Stale
            }
            if (entry.bindingEpoch?.let { it != bindingEpoch } == true) {
                return StopCompletion.Stale
            }
            // The receipt is always attributed to the watch, whatever executor rang before.
            val terminal = entry.requestedTerminalState ?: ReceiptState.STOPPED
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
            val sequence = entry.lastSequence + 1
            // Each state carries a fixed sequence number, so a transition is refused unless the
            // state's number is exactly one past the last one recorded; a skipped or repeated step
            // yields null.
            if (sequence != getSequence(next)) {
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
            // The entry is changed only after both checks pass, so a refused transition leaves it
            // untouched.
            entry.state = next
            entry.lastSequence = sequence
            entry.executor = executor
            entry.takeoverMode = takeoverMode
            entry.takeoverEvidence = takeoverEvidence
            entry.streamId = streamId
            entry.bindingEpoch = bindingEpoch
            entry.dispatchPhase =
                when (next) {
                    ReceiptState.RINGING ->
                        when (executor) {
                            Executor.PHONE -> DispatchPhase.PHONE_ACTIVE
                            Executor.WATCH -> DispatchPhase.WATCH_ACTIVE
                        }
                    // RECEIVED records a receipt but leaves the dispatch phase where it was.
                    ReceiptState.RECEIVED -> entry.dispatchPhase
                    ReceiptState.STOPPED, ReceiptState.CONFIRMED -> DispatchPhase.TERMINAL
                }
            entry.pending[receipt.requestId] = receipt
            rebuildOutbox()
            return receipt
        }

        // The entry only belongs to the token while its bridge attempt is still the current one.
        private fun entry(token: BridgeToken): Entry? {
            return entries["${token.commandId}:${token.contentHash}"]
                ?.takeIf { it.bridgeAttemptId == token.attemptId }
        }

        fun offerKnown(receipt: Receipt) {
            // Unknown receipts are ignored and do not cause a rebuild.
            if (pending(receipt.requestId) != null) {
                rebuildOutbox()
            }
        }

        fun next(blockedCommandKeys: Set<String> = emptySet()): Receipt? {
            rebuildOutbox()
            // With no blocked commands the outbox head is used; otherwise pending receipts are
            // taken by occurredAt, then statusId, then sequence.
            if (blockedCommandKeys.isEmpty()) {
                return outbox.firstOrNull()?.let { pending(it) }
            }
            return orderedPending().firstOrNull { commandKey(it) !in blockedCommandKeys }
        }

        // Uploads at most as many receipts as were pending at the start; a command whose upload
        // fails or is only partly acknowledged is skipped for the rest of the round.
        internal fun drainRound(
            upload: (Receipt) -> ReceiptAck,
            afterAcknowledge: () -> Unit = {}
        ): Int {
            val blockedCommandKeys = LinkedHashSet<String>()
            // The limit is taken once, before any upload, so receipts added during the round
            // cannot keep the loop running.
            val attemptLimit = pendingReceiptCount()
            var attempts = 0
            while (attempts < attemptLimit) {
                val receipt = next(blockedCommandKeys) ?: break
                attempts++
                val ack = runCatching { upload(receipt) }.getOrNull()
                if (ack != null && acceptsAck(receipt, ack)) {
                    val before = pendingReceiptCount()
                    acknowledgeThrough(receipt.commandId, receipt.contentHash, ack.ackThroughSequence)
                    // The callback runs only when the ack removed at least one receipt.
                    if (pendingReceiptCount() < before) {
                        afterAcknowledge()
                    }
                    // A partial ack leaves this receipt pending, and blocking its command stops
                    // the same receipt being sent again in this round.
                    if (ack.ackThroughSequence < receipt.sequence) {
                        blockedCommandKeys += commandKey(receipt)
                    }
                    continue
                }
                blockedCommandKeys += commandKey(receipt)
            }
            return attempts
        }

        private fun acceptsAck(receipt: Receipt, ack: ReceiptAck): Boolean {
            // An ack counts only if it echoes this contract version, command, content hash and
            // status, and names a sequence this command has reached.
            return ack.contractVersion == "chonghe3-execution-receipt-v2" &&
                ack.commandId == receipt.commandId &&
                ack.contentHash == receipt.contentHash &&
                ack.statusId == receipt.statusId &&
                canAcknowledgeThrough(receipt.commandId, receipt.contentHash, ack.ackThroughSequence)
        }

        private fun commandKey(receipt: Receipt): String {
            return "${receipt.commandId}:${receipt.contentHash}"
        }

        private fun orderedPending() =
            allPending().sortedWith(
                compareBy<Receipt> { it.occurredAt }
                    .thenBy { it.statusId }
                    .thenBy { it.sequence },
            )

        fun canAcknowledgeThrough(commandId: String, contentHash: String, ackThroughSequence: Long): Boolean {
            val entry = entries["$commandId:$contentHash"]
            if (entry != null) {
                // For example, with lastSequence 3 an ack through 0 to 3 is accepted and 4 is not.
                return ackThroughSequence in 0L..entry.lastSequence
            }
            // A command with no entry and no orphan receipts cannot be acknowledged.
            val highestOrphanSequence =
                orphanReceipts.values.asSequence()
                    .filter { it.commandId == commandId && it.contentHash == contentHash }
                    .maxOfOrNull { it.sequence }
                    ?: return false
            return ackThroughSequence in 0L..highestOrphanSequence
        }

        fun acknowledgeThrough(commandId: String, contentHash: String, ackThroughSequence: Long) {
            // A negative sequence acknowledges nothing.
            if (ackThroughSequence < 0L) {
                return
            }
            // Both the entry's pending receipts and its orphans at or below the sequence go; an
            // ack through 2 removes sequences 1 and 2 and keeps 3.
            entries["$commandId:$contentHash"]
                ?.pending
                ?.entries
                ?.removeAll { it.value.sequence <= ackThroughSequence }
            orphanReceipts.entries.removeAll {
                it.value.commandId == commandId &&
                    it.value.contentHash == contentHash &&
                    it.value.sequence <= ackThroughSequence
            }
            rebuildOutbox()
        }

        fun uploaded(requestId: String) {
            val receipt = pending(requestId) ?: return
            // Acknowledging through this receipt's sequence also clears any earlier receipt of the
            // same command.
            acknowledgeThrough(receipt.commandId, receipt.contentHash, receipt.sequence)
        }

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
    }
}
