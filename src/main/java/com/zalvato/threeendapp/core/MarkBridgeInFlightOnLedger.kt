/*
 * Asks the ledger to mark the bridge for this token as in flight, and returns the ledger's Boolean
 * answer unchanged.
 */
package com.zalvato.threeendapp.core

@Suppress("UNCHECKED_CAST")
internal class MarkBridgeInFlightOnLedger(
    private val token: ThreeEndSu3DurableState.BridgeToken
) : (ThreeEndSu3DurableState.Ledger) -> Boolean {
    override fun invoke(ledger: ThreeEndSu3DurableState.Ledger): Boolean {
        return ledger.markBridgeInFlight(token)
    }
}
