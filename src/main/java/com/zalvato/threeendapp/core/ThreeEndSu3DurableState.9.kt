package com.zalvato.threeendapp.core

import java.time.Clock
import java.time.OffsetDateTime
import java.util.LinkedHashMap

/**
 * The current time is read through the now function on each call, in UTC by default, so a fixed or
 * test clock can be passed in.
 */
class ThreeEndSu3DurableState(
    private val store: ThreeEndSu3DurableStore,
    private val commandAdapter: ThreeEndSu3CommandAdapter = ThreeEndSu3CommandAdapter(),
    private val now: () -> OffsetDateTime = { OffsetDateTime.now(Clock.systemUTC()) },
    private val policy: ThreeEndSu3TakeoverPolicy = ThreeEndSu3TakeoverPolicy()
) {
    data class NetworkWatchTakeover(
        val evidence: ThreeEndSu3CommandAdapter.TakeoverEvidence,
        val effectEndEpochMillis: Long
    ) {
        /**
         * Computed on every read from evidence.requestId, so requestId "r1" gives "netwatch:r1".
         * Because it is declared in the body, it is left out of equals, hashCode, toString and
         * copy.
         */
        val streamId: String
            get() = "netwatch:${evidence.requestId}"
    }

    enum class PhoneChannel {
        SOUND,
        VIBRATION,
        NOTIFICATION,
        WAKE_SCREEN
    }

    // Sealed, so a when over the results must cover all five cases.
    sealed class PhoneActivationResult {
        data class Activated(val receipt: ThreeEndSu3CommandAdapter.Receipt) : PhoneActivationResult()
        data object Duplicate : PhoneActivationResult()
        data object Expired : PhoneActivationResult()
        data object NoSuccessfulChannel : PhoneActivationResult()
        data object Stale : PhoneActivationResult()
    }

    enum class DispatchPhase {
        PREPARED,

        IN_FLIGHT,

        PHONE_SELECTED,

        PHONE_ACTIVE,

        WATCH_ACTIVE,

        STOPPING,

        WATCH_RELEASED,

        TERMINAL
    }

    enum class FallbackReason {
        BRIDGE_UNAVAILABLE,
        REMOTE_PHONE_CONFIRMED,
        TIMEOUT,
        BINDER_DIED,
        INVALID_DECISION,
        PROCESS_RECOVERY
    }

    class Ledger {
        /**
         * pending is a LinkedHashMap, so receipts keep the order in which they were inserted.
         */
        private data class Entry(
            val command: ThreeEndSu3CommandAdapter.Command,
            var state: ThreeEndSu3CommandAdapter.ReceiptState,
            var lastSequence: Long,
            var dispatchPhase: DispatchPhase,
            var bridgeAttemptId: String?,
            var bridgePreparedAt: OffsetDateTime?,
            var bridgeDecisionDeadlineAt: OffsetDateTime?,
            var fallbackReason: FallbackReason?,
            var bridgeLossObserved: Boolean,
            var executor: ThreeEndSu3CommandAdapter.Executor?,
            var takeoverMode: ThreeEndSu3CommandAdapter.TakeoverMode?,
            var takeoverEvidence: ThreeEndSu3CommandAdapter.TakeoverEvidence?,
            var streamId: String?,
            var bindingEpoch: Long?,
            var takeoverLeaseUntilEpochMillis: Long?,
            var requestedTerminalState: ThreeEndSu3CommandAdapter.ReceiptState?,
            val pending: LinkedHashMap<String, ThreeEndSu3CommandAdapter.Receipt> = LinkedHashMap()
        )
    }
}
