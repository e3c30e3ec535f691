/*
 * Captures a command, an attempt id and three timestamps, then, when invoked with a ledger, passes
 * them unchanged to beginBridge and returns its BridgeBegin result. The ledger does all the work.
 */
package com.zalvato.threeendapp.core

import java.time.OffsetDateTime

@Suppress("UNCHECKED_CAST")
internal class BeginBridgeOnLedger(
    private val command: ThreeEndSu3CommandAdapter.Command,
    private val attemptId: String,
    private val preparedAt: OffsetDateTime,
    private val decisionDeadlineAt: OffsetDateTime,
    private val expiryAt: OffsetDateTime
) : (ThreeEndSu3DurableState.Ledger) -> ThreeEndSu3DurableState.BridgeBegin {
    override fun invoke(ledger: ThreeEndSu3DurableState.Ledger): ThreeEndSu3DurableState.BridgeBegin {
        return ledger.beginBridge(command, attemptId, preparedAt, decisionDeadlineAt, expiryAt)
    }
}
