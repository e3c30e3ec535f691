/*
 * Asks the ledger to plan a stop for the command matched by id and content hash, toward the given
 * terminal receipt state, and returns the StopPlan the ledger builds.
 */
package com.zalvato.threeendapp.core

@Suppress("UNCHECKED_CAST")
internal class PrepareStopOnLedger(
    private val commandId: String,
    private val contentHash: String,
    private val terminalState: ThreeEndSu3CommandAdapter.ReceiptState
) : (ThreeEndSu3DurableState.Ledger) -> ThreeEndSu3DurableState.StopPlan {
    override fun invoke(ledger: ThreeEndSu3DurableState.Ledger): ThreeEndSu3DurableState.StopPlan {
        return ledger.prepareStop(commandId, contentHash, terminalState)
    }
}
