/*
 * Selects ledger entries that have no pending receipts and whose command has expired relative to
 * the given time.
 */
package com.zalvato.threeendapp.core

import java.time.OffsetDateTime

internal class PruneFilter(private val now: OffsetDateTime) :
    (Map.Entry<String, ThreeEndSu3DurableState.Ledger.Entry>) -> Boolean {
    override fun invoke(entry: Map.Entry<String, ThreeEndSu3DurableState.Ledger.Entry>): Boolean {
        val ledgerEntry = entry.value
        // Because the test is "not after", an expiry exactly equal to now already counts as
        // expired.
        return ledgerEntry.pending.isEmpty() && !ledgerEntry.command.expiresAt.isAfter(now)
    }
}
