/*
 * Predicate that keeps only the ledger entries whose command userId exactly equals the expected
 * user id string.
 */
package com.zalvato.threeendapp.core

@Suppress("UNCHECKED_CAST")
internal class LedgerRecoveryPlanUserFilter(private val expectedUserId: String) :
    (ThreeEndSu3DurableState.Ledger.Entry) -> Boolean {
    override fun invoke(entry: ThreeEndSu3DurableState.Ledger.Entry): Boolean {
        return entry.command.userId == expectedUserId
    }
}
