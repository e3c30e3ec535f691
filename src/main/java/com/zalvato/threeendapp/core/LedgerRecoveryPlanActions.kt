/*
 * Turns one persisted ledger entry into the recovery action it needs, chosen by dispatch phase, or
 * null when nothing is to be done. Phases that need a bridge token give null when the entry has
 * none. Phone and network-watch resumes survive only while the command expires after the expiryAt
 * cutoff captured at construction. Stopping and released entries always give HoldReleased. Fields
 * that a phase requires throw IllegalArgumentException through requireNotNull if they are missing,
 * so a corrupt entry stops planning instead of being skipped.
 */
package com.zalvato.threeendapp.core

import java.time.OffsetDateTime

@Suppress("UNCHECKED_CAST")
internal class LedgerRecoveryPlanActions(private val expiryAt: OffsetDateTime) :
    (ThreeEndSu3DurableState.Ledger.Entry) -> ThreeEndSu3DurableState.RecoveryAction? {
    override fun invoke(entry: ThreeEndSu3DurableState.Ledger.Entry): ThreeEndSu3DurableState.RecoveryAction? {
        return when (entry.dispatchPhase) {
            // Prepared entries are started on the phone with PROCESS_RECOVERY as the reason. The
            // entry's own fallbackReason is not read in this branch.
            ThreeEndSu3DurableState.DispatchPhase.PREPARED ->
                entry.token()?.let { token ->
                    ThreeEndSu3DurableState.RecoveryAction.StartPhone(
                        entry.command,
                        token,
                        ThreeEndSu3DurableState.FallbackReason.PROCESS_RECOVERY
                    )
                }
            // Phone-selected entries reuse the fallbackReason they have stored, which must be
            // non-null here.
            ThreeEndSu3DurableState.DispatchPhase.PHONE_SELECTED ->
                entry.token()?.let { token ->
                    ThreeEndSu3DurableState.RecoveryAction.StartPhone(
                        entry.command,
                        token,
                        requireNotNull(entry.fallbackReason)
                    )
                }
            // In-flight entries are not started again but marked for reconciliation, and only when
            // a token exists.
            ThreeEndSu3DurableState.DispatchPhase.IN_FLIGHT ->
                entry.token()?.let { token ->
                    ThreeEndSu3DurableState.RecoveryAction.ReconcileRequired(entry.command, token)
                }
            // isAfter is strict, so a command that expires exactly at the cutoff is dropped. For
            // example, expiresAt 10:00 against expiryAt 10:00 gives null, while 10:01 gives
            // ResumePhone.
            ThreeEndSu3DurableState.DispatchPhase.PHONE_ACTIVE ->
                entry.command.takeIf { it.expiresAt.isAfter(expiryAt) }?.let { command ->
                    ThreeEndSu3DurableState.RecoveryAction.ResumePhone(command)
                }
            ThreeEndSu3DurableState.DispatchPhase.WATCH_ACTIVE ->
                if (entry.isNetworkWatch) {
                    // Network watches use the same strict expiry check as phone entries and need
                    // no token.
                    entry.command.takeIf { it.expiresAt.isAfter(expiryAt) }?.let { command ->
                        ThreeEndSu3DurableState.RecoveryAction.ResumeNetworkWatch(command)
                    }
                } else {
                    // A non-network watch needs a token, a stream id and a binding epoch to
                    // rebind. A missing token gives null, but a missing stream id or epoch throws.
                    entry.token()?.let { token ->
                        ThreeEndSu3DurableState.RecoveryAction.RebindWatch(
                            entry.command,
                            token,
                            requireNotNull(entry.streamId),
                            requireNotNull(entry.bindingEpoch)
                        )
                    }
                }
            // STOPPING and WATCH_RELEASED build the same action, need no token and ignore expiry.
            ThreeEndSu3DurableState.DispatchPhase.STOPPING ->
                ThreeEndSu3DurableState.RecoveryAction.HoldReleased(
                    entry.command,
                    requireNotNull(entry.streamId),
                    requireNotNull(entry.bindingEpoch)
                )
            ThreeEndSu3DurableState.DispatchPhase.WATCH_RELEASED ->
                ThreeEndSu3DurableState.RecoveryAction.HoldReleased(
                    entry.command,
                    requireNotNull(entry.streamId),
                    requireNotNull(entry.bindingEpoch)
                )
            // Terminal entries need no recovery.
            ThreeEndSu3DurableState.DispatchPhase.TERMINAL -> null
        }
    }
}
