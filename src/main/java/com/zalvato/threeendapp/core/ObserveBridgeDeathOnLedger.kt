/*
 * Reports a bridge death for the captured token to the ledger, using the time fixed at
 * construction, and returns the ledger's BridgeLossResult.
 */
package com.zalvato.threeendapp.core

import java.time.OffsetDateTime

@Suppress("UNCHECKED_CAST")
internal class ObserveBridgeDeathOnLedger(
    private val token: ThreeEndSu3DurableState.BridgeToken,
    private val now: OffsetDateTime
) : (ThreeEndSu3DurableState.Ledger) -> ThreeEndSu3DurableState.BridgeLossResult {
    override fun invoke(
        ledger: ThreeEndSu3DurableState.Ledger
    ): ThreeEndSu3DurableState.BridgeLossResult {
        return ledger.observeBridgeDeath(token, now)
    }
}
