/*
 * Predicate over receipt map entries that tests only the receipt value and ignores the map key.
 */
package com.zalvato.threeendapp.core

import com.zalvato.threeendapp.core.ThreeEndSu3CommandAdapter.Receipt

internal class AcknowledgedOrphanReceiptFilter(
    private val commandId: String,
    private val contentHash: String,
    private val ackThroughSequence: Long,
) : (Map.Entry<String, Receipt>) -> Boolean {
    override fun invoke(entry: Map.Entry<String, Receipt>): Boolean {
        val receipt = entry.value
        // All three conditions must hold, and the sequence bound is inclusive: with a bound of 5,
        // sequence 5 passes and sequence 6 fails.
        return receipt.commandId == commandId &&
            receipt.contentHash == contentHash &&
            receipt.sequence <= ackThroughSequence
    }
}
