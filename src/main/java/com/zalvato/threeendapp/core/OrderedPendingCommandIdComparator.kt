package com.zalvato.threeendapp.core

import com.zalvato.threeendapp.core.ThreeEndSu3CommandAdapter.Receipt

// Orders pending receipts by command id.
class OrderedPendingCommandIdComparator : Comparator<Receipt> {
    /**
     * Equal command ids give 0, leaving the tie to a wrapping comparator.
     */
    override fun compare(a: Receipt, b: Receipt): Int =
        compareValues(a.commandId, b.commandId)
}
