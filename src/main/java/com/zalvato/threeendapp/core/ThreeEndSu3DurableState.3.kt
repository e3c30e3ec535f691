package com.zalvato.threeendapp.core

import java.time.OffsetDateTime
import java.util.LinkedHashMap
import java.util.UUID
import kotlin.collections.ArrayDeque

class ThreeEndSu3DurableState {

    class Ledger private constructor(
        private val entries: LinkedHashMap<String, Entry>,
        private val orphanReceipts: LinkedHashMap<String, ThreeEndSu3CommandAdapter.Receipt>,
        private val outbox: ArrayDeque<String>,
    ) {
        /**
         * The public constructor starts with no entries, no orphan receipts and an empty outbox.
         * The linked maps keep insertion order.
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
                        // With an explicit expiry time, the decision deadline comes from
                        // ThreeEndSu3ExpiryClock.deviceDeadline using now, the command's issue and
                        // expiry times and that expiry. The same expiry is still passed on as
                        // expiryAt.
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
                // Duplicate and limit outcomes map one-to-one. On acceptance the bridge token is
                // dropped, so legacy callers get only the receipt.
                BridgeBegin.Duplicate -> Begin.Duplicate
                BridgeBegin.ActiveLimitReached -> Begin.ActiveLimitReached
            }

        companion object {
            const val LEDGER_VERSION = 5
            private const val MAX_ACTIVE = 16
            private const val MAX_OUTBOX = 32
            /**
             * A bridge attempt id is 1 to 192 characters long. The first is a letter or digit,
             * followed by up to 191 letters, digits, dots, colons or hyphens.
             */
            private val BRIDGE_ATTEMPT_ID = Regex("^[A-Za-z0-9][A-Za-z0-9._:-]{0,191}$")
            private val TAKEOVER_EVIDENCE_FIELDS = setOf(
                "deviceId", "eventKey", "revision", "requestId", "leaseGeneration", "decision", "wearState",
                "alertState", "activeChannels",
            )
            private val LEDGER_FIELDS = setOf("version", "entries", "orphanReceipts", "outbox")
            private val ENTRY_FIELDS = setOf(
                "command", "state", "lastSequence", "dispatchPhase", "bridgeAttemptId", "bridgePreparedAt",
                "bridgeDecisionDeadlineAt", "fallbackReason", "bridgeLossObserved", "executor", "takeoverMode",
                "takeoverEvidence", "streamId", "bindingEpoch", "takeoverLeaseUntilEpochMillis",
                "requestedTerminalState", "pending",
            )

            // Version 4 entries lack the lease and requested-terminal-state fields.
            private val V4_ENTRY_FIELDS = ENTRY_FIELDS - setOf("takeoverLeaseUntilEpochMillis", "requestedTerminalState")
        }
    }

    sealed class ClaimResult {
        data class Claimed(val receipt: ThreeEndSu3CommandAdapter.Receipt) : ClaimResult()
        data object Duplicate : ClaimResult()
        data object Stale : ClaimResult()
        data object Expired : ClaimResult()
        data object ReconcileRequired : ClaimResult()
    }

    sealed class BridgeBegin {
        data class Accepted(val token: BridgeToken, val receipt: ThreeEndSu3CommandAdapter.Receipt) : BridgeBegin()
        data object Duplicate : BridgeBegin()
        data object ActiveLimitReached : BridgeBegin()
    }

    sealed class BridgeLossResult {
        data object Stale : BridgeLossResult()
        data object HoldWatch : BridgeLossResult()
        data object PhoneRequired : BridgeLossResult()
        data object ReconcileRequired : BridgeLossResult()
        data object Expired : BridgeLossResult()
    }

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

    enum class FallbackReason {
        BRIDGE_UNAVAILABLE,
        REMOTE_PHONE_CONFIRMED,
        TIMEOUT,
        BINDER_DIED,
        INVALID_DECISION,
        PROCESS_RECOVERY,
    }

    /**
     * Data-class equality means two attempts on the same command and content hash are distinct
     * tokens when their attempt ids differ.
     */
    data class BridgeToken(val commandId: String, val contentHash: String, val attemptId: String)

}
