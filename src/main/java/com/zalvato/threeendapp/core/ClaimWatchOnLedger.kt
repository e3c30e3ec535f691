/*
 * Asks the ledger to claim a watch for a bridge token with the given decision. It passes the
 * caller's time and a decision time from the expiry clock, and returns the ClaimResult.
 */
package com.zalvato.threeendapp.core

import android.content.Context

import java.time.OffsetDateTime

@Suppress("UNCHECKED_CAST")
internal class ClaimWatchOnLedger(
    private val token: ThreeEndSu3DurableState.BridgeToken,
    private val decision: ThreeEndSu3BridgeContract.Decision,
    private val now: OffsetDateTime,
    private val context: Context
) : (ThreeEndSu3DurableState.Ledger) -> ThreeEndSu3DurableState.ClaimResult {
    override fun invoke(ledger: ThreeEndSu3DurableState.Ledger): ThreeEndSu3DurableState.ClaimResult {
        // The decision time is taken from the context at invocation, so it can be later than the
        // captured now.
        return ledger.claimWatch(
            token,
            decision,
            now,
            ThreeEndSu3ExpiryClock.decisionTime(context)
        )
    }
}
