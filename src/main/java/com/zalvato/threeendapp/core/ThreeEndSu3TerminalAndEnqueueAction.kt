/*
 * Wraps a terminal transition as a ledger function. The command and terminal state are fixed at
 * construction, and the receipt time is taken when it runs.
 */
package com.zalvato.threeendapp.core

import java.time.OffsetDateTime

private class ThreeEndSu3TerminalAndEnqueueAction(
    private val command: ThreeEndSu3CommandAdapter.Command,
    private val state: ThreeEndSu3CommandAdapter.ReceiptState,
) : (ThreeEndSu3DurableState.Ledger) -> ThreeEndSu3CommandAdapter.Receipt {
    override fun invoke(
        ledger: ThreeEndSu3DurableState.Ledger,
    ): ThreeEndSu3CommandAdapter.Receipt = ledger.terminal(
        command = command,
        state = state,
        now = OffsetDateTime.now(),
    )
}
