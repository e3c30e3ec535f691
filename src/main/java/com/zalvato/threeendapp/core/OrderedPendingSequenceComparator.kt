package com.zalvato.threeendapp.core

import com.zalvato.threeendapp.core.ThreeEndSu3CommandAdapter.Receipt

// Falls back to sequence when the previous comparator sees a tie.
class OrderedPendingSequenceComparator(private val previous: Comparator<Receipt>) :
    Comparator<Receipt> {
    override fun compare(a: Receipt, b: Receipt): Int {
        // Sequence is consulted only on a tie; equal sequences still return 0.
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare
        else compareValues(a.sequence, b.sequence)
    }
}
