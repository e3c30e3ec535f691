/*
 * Predicate over receipt map entries that ignores the key and accepts any receipt whose sequence
 * is at or below the inclusive bound.
 */
package com.zalvato.threeendapp.core

import com.zalvato.threeendapp.core.ThreeEndSu3CommandAdapter.Receipt

internal class AcknowledgedPendingReceiptFilter(private val ackThroughSequence: Long) :
    (Map.Entry<String, Receipt>) -> Boolean {
    override fun invoke(entry: Map.Entry<String, Receipt>): Boolean =
        entry.value.sequence <= ackThroughSequence
}
