/*
 * Offers a known receipt to the ledger through offerKnown. It returns Unit, so any result stays
 * inside the ledger.
 */
package com.zalvato.threeendapp.core

@Suppress("UNCHECKED_CAST")
internal class EnqueueOnLedger(
    private val receipt: ThreeEndSu3CommandAdapter.Receipt
) : (ThreeEndSu3DurableState.Ledger) -> Unit {
    override fun invoke(ledger: ThreeEndSu3DurableState.Ledger) {
        ledger.offerKnown(receipt)
    }
}
