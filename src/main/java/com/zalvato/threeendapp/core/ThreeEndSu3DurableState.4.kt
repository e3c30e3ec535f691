package com.zalvato.threeendapp.core

import com.zalvato.threeendapp.core.ThreeEndSu3BridgeContract.Decision
import com.zalvato.threeendapp.core.ThreeEndSu3CommandAdapter.Command
import com.zalvato.threeendapp.core.ThreeEndSu3CommandAdapter.Executor
import com.zalvato.threeendapp.core.ThreeEndSu3CommandAdapter.ReceiptState
import com.zalvato.threeendapp.core.ThreeEndSu3CommandAdapter.TakeoverMode
import java.time.OffsetDateTime

object ThreeEndSu3DurableState {
    internal const val MAX_ACTIVE_COMMANDS: Int = 16

    /** Fallback reasons that may select the phone before the bridge request is in flight. */
    private val PRE_DISPATCH_PHONE_REASONS: Set<FallbackReason> =
        setOf(
            FallbackReason.BRIDGE_UNAVAILABLE,
            FallbackReason.PROCESS_RECOVERY,
        )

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

    enum class PhoneChannel { SOUND, VIBRATION, NOTIFICATION, WAKE_SCREEN }

    class Ledger {
        companion object {
            /**
             * One to 192 characters, starting with a letter or digit.
             */
            private val BRIDGE_ATTEMPT_ID = Regex("^[A-Za-z0-9][A-Za-z0-9._:-]{0,191}$")
        }

        private val entries = LinkedHashMap<String, Entry>()

        fun beginBridge(
            command: Command,
            attemptId: String,
            preparedAt: OffsetDateTime,
            decisionDeadlineAt: OffsetDateTime,
            expiryAt: OffsetDateTime,
        ): BridgeBegin {
            prune(expiryAt)
            val key = key(command)
            if (entries.containsKey(key)) return BridgeBegin.Duplicate
            // Only entries that are not terminal and not yet expired at expiryAt count. The check
            // runs after the duplicate check, so a repeated command gets Duplicate even when the
            // limit is reached.
            if (entries.values.count { !it.state.isTerminal && it.command.expiresAt.isAfter(expiryAt) } >= MAX_ACTIVE_COMMANDS) {
                return BridgeBegin.ActiveLimitReached
            }
            // The attempt id is validated only after the duplicate and limit checks, so an invalid
            // id on a duplicate key returns Duplicate instead of throwing.
            require(BRIDGE_ATTEMPT_ID.matches(attemptId)) { "su3_bridge_attempt_invalid" }
            // The decision deadline may sit no further past preparedAt than the command's
            // remaining lifetime at expiryAt. With expiryAt 10:00:00, expiresAt 10:00:30 and
            // preparedAt 10:00:01, the latest allowed deadline is 10:00:31.
            val maximumDeadline = preparedAt.plus(java.time.Duration.between(expiryAt, command.expiresAt))
            require(
                !decisionDeadlineAt.isBefore(preparedAt) &&
                    !decisionDeadlineAt.isAfter(maximumDeadline) &&
                    command.expiresAt.isAfter(expiryAt),
            ) { "su3_bridge_deadline_invalid" }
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
                    sequence = receipt.sequence,
                    dispatchPhase = DispatchPhase.PREPARED,
                    bridgeAttemptId = attemptId,
                    bridgePreparedAt = preparedAt,
                    bridgeDecisionDeadlineAt = decisionDeadlineAt,
                ).also { it.pending[receipt.requestId] = receipt }
            rebuildOutbox()
            return BridgeBegin.Accepted(
                BridgeToken(command.commandId, command.contentHash, attemptId),
                receipt,
            )
        }

        fun markBridgeInFlight(token: BridgeToken): Boolean {
            val entry = entry(token) ?: return false
            // Only PREPARED moves to IN_FLIGHT, so a second call returns false.
            if (entry.dispatchPhase != DispatchPhase.PREPARED) return false
            entry.dispatchPhase = DispatchPhase.IN_FLIGHT
            return true
        }

        fun selectPhone(
            token: BridgeToken,
            reason: FallbackReason,
            now: OffsetDateTime,
            expiryAt: OffsetDateTime = now,
        ): PhoneSelectionResult {
            val entry = entry(token) ?: return PhoneSelectionResult.Stale
            // Expiry is checked before the phase, so an expired command reports Expired even when
            // the phone was already selected.
            if (!entry.command.expiresAt.isAfter(expiryAt)) return PhoneSelectionResult.Expired
            when (entry.dispatchPhase) {
                DispatchPhase.PHONE_SELECTED -> return PhoneSelectionResult.AlreadySelected
                DispatchPhase.PHONE_ACTIVE -> return PhoneSelectionResult.AlreadyActive
                DispatchPhase.PREPARED -> {
                    // Before the request is in flight, only bridge unavailability or process
                    // recovery may pick the phone.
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
            // Selection writes no receipt. RINGING is recorded only when
            // confirmPhoneChannelsStarted reports started channels.
            entry.dispatchPhase = DispatchPhase.PHONE_SELECTED
            entry.fallbackReason = reason
            return PhoneSelectionResult.Selected
        }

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
            // Every reported channel must be one the command requests. An empty set means nothing
            // started.
            if (activeChannels.isEmpty() || !activeChannels.all { channel -> entry.command.requests(channel) }) {
                return PhoneActivationResult.NoSuccessfulChannel
            }
            return transition(
                entry = entry,
                state = ReceiptState.RINGING,
                executor = Executor.PHONE,
                takeoverMode = null,
                takeoverEvidence = null,
                streamId = null,
                bindingEpoch = null,
                now = now,
            )?.let(PhoneActivationResult::Activated) ?: PhoneActivationResult.Stale
        }

        fun claimWatch(
            token: BridgeToken,
            decision: Decision,
            now: OffsetDateTime,
            expiryAt: OffsetDateTime = now,
        ): ClaimResult {
            val entry = entry(token) ?: return ClaimResult.Stale
            if (!entry.command.expiresAt.isAfter(expiryAt)) return ClaimResult.Expired
            if (entry.dispatchPhase == DispatchPhase.WATCH_ACTIVE) return ClaimResult.Duplicate
            // A watch claim is accepted only while the bridge request is in flight and the
            // decision names the watch.
            if (entry.dispatchPhase != DispatchPhase.IN_FLIGHT || decision.executor != Executor.WATCH) {
                return ClaimResult.Stale
            }
            // A watch claim at or after the bridge decision deadline needs reconciliation.
            if (!now.isBefore(requireNotNull(entry.bridgeDecisionDeadlineAt))) return ClaimResult.ReconcileRequired
            // The takeover lease is an absolute epoch-millisecond time; an expired lease needs reconciliation.
            if (requireNotNull(decision.takeoverLeaseUntilEpochMillis) <= now.toInstant().toEpochMilli()) {
                return ClaimResult.ReconcileRequired
            }
            val receipt =
                transition(
                    entry = entry,
                    state = ReceiptState.RINGING,
                    executor = decision.executor,
                    takeoverMode = decision.takeoverMode,
                    takeoverEvidence = decision.takeoverEvidence,
                    streamId = decision.streamId,
                    bindingEpoch = decision.bindingEpoch,
                    now = now,
                )
                    ?: return ClaimResult.Stale
            // The phase changes only after transition returns a receipt. On null the entry stays
            // IN_FLIGHT and a later claim can still succeed.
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
            // The entry is looked up by command rather than by bridge token, so no attempt id has
            // to match.
            val entry = entries[key(command)] ?: return ClaimResult.Stale
            if (!entry.command.expiresAt.isAfter(expiryAt)) return ClaimResult.Expired
            if (entry.dispatchPhase == DispatchPhase.WATCH_ACTIVE && entry.isNetworkWatch) {
                return ClaimResult.Duplicate
            }
            // selectPhone always records a reason together with PHONE_SELECTED, so this admits
            // only entries that went through phone selection.
            if (entry.dispatchPhase == DispatchPhase.PHONE_SELECTED && entry.fallbackReason != null) {
                // An effect window ending at or before now is reported as Expired without any
                // transition.
                if (takeover.effectEndEpochMillis <= now.toInstant().toEpochMilli()) {
                    return ClaimResult.Expired
                }
                return transition(
                    entry = entry,
                    state = ReceiptState.RINGING,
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

        fun observeBridgeDeath(
            token: BridgeToken,
            now: OffsetDateTime,
        ): BridgeLossResult {
            val entry = entry(token) ?: return BridgeLossResult.Stale
            return when (entry.dispatchPhase) {
                DispatchPhase.PHONE_SELECTED -> BridgeLossResult.PhoneRequired
                DispatchPhase.PREPARED -> BridgeLossResult.PhoneRequired
                // The request may already have reached the other side, so falling back to the
                // phone could make both ring.
                DispatchPhase.IN_FLIGHT -> BridgeLossResult.ReconcileRequired
                DispatchPhase.WATCH_ACTIVE -> {
                    // The loss is recorded, but the watch keeps the command and the phase is
                    // unchanged.
                    entry.bridgeLossObserved = true
                    BridgeLossResult.HoldWatch
                }
                DispatchPhase.STOPPING, DispatchPhase.WATCH_RELEASED -> BridgeLossResult.HoldWatch
                else -> BridgeLossResult.Stale
            }
        }

        fun releaseWatch(
            commandId: String,
            contentHash: String,
            streamId: String,
            bindingEpoch: Long,
        ): WatchReleaseResult {
            val entry = entries["$commandId:$contentHash"] ?: return WatchReleaseResult.Stale
            // All three values must match the current binding, so a release from an older stream
            // or epoch is Stale.
            if (
                entry.executor != Executor.WATCH ||
                entry.streamId != streamId ||
                entry.bindingEpoch != bindingEpoch
            ) {
                return WatchReleaseResult.Stale
            }
            return when (entry.dispatchPhase) {
                DispatchPhase.WATCH_ACTIVE -> {
                    // Releasing the watch does not end the command. prepareStop still plans a
                    // cancel for WATCH_RELEASED.
                    entry.dispatchPhase = DispatchPhase.WATCH_RELEASED
                    WatchReleaseResult.Released
                }
                DispatchPhase.WATCH_RELEASED -> WatchReleaseResult.Duplicate
                else -> WatchReleaseResult.Stale
            }
        }

        fun prepareStop(
            commandId: String,
            contentHash: String,
            terminalState: ReceiptState,
        ): StopPlan {
            // A non-terminal state throws before any lookup.
            require(terminalState.isTerminal) { "su3_stop_terminal_state_required" }
            val entry = entries["$commandId:$contentHash"] ?: return StopPlan.Stale
            // A network watch is stopped through the phone plan.
            if (entry.dispatchPhase == DispatchPhase.WATCH_ACTIVE && entry.isNetworkWatch) {
                return StopPlan.StopPhone(entry.command)
            }
            return when (entry.dispatchPhase) {
                DispatchPhase.PHONE_SELECTED, DispatchPhase.PREPARED, DispatchPhase.IN_FLIGHT -> StopPlan.ReconcileRequired
                DispatchPhase.PHONE_ACTIVE -> StopPlan.StopPhone(entry.command)
                DispatchPhase.WATCH_ACTIVE, DispatchPhase.STOPPING, DispatchPhase.WATCH_RELEASED -> {
                    // Without a stream or epoch the phase is left unchanged, because there is no
                    // binding to cancel against.
                    val activeStream = entry.streamId ?: return StopPlan.ReconcileRequired
                    val activeEpoch = entry.bindingEpoch ?: return StopPlan.ReconcileRequired
                    // A repeated call from STOPPING issues the same CancelWatch again and
                    // overwrites the requested terminal state.
                    entry.dispatchPhase = DispatchPhase.STOPPING
                    entry.requestedTerminalState = terminalState
                    StopPlan.CancelWatch(entry.command, activeStream, activeEpoch)
                }
                DispatchPhase.TERMINAL -> StopPlan.Stale
            }
        }

    }
}
