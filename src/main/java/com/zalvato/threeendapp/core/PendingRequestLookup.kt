/*
 * Maps a ledger entry to its pending receipt for the fixed request id, or to null when that id is
 * absent.
 */
package com.zalvato.threeendapp.core

import com.zalvato.threeendapp.core.ThreeEndSu3CommandAdapter.Receipt

internal class PendingRequestLookup(private val requestId: String) :
    (ThreeEndSu3DurableState.Ledger.Entry) -> Receipt? {
    override fun invoke(it: ThreeEndSu3DurableState.Ledger.Entry): Receipt? =
        it.pending[requestId]
}
