package com.zalvato.threeendapp.core

import com.zalvato.threeendapp.core.ThreeEndSu3CommandAdapter.Receipt

// Falls back to content hash when the previous comparator sees a tie.
class OrderedPendingContentHashComparator(private val previous: Comparator<Receipt>) :
    Comparator<Receipt> {
    override fun compare(a: Receipt, b: Receipt): Int {
        // The previous result always wins when nonzero; content hash only breaks its ties.
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare
        else compareValues(a.contentHash, b.contentHash)
    }
}
