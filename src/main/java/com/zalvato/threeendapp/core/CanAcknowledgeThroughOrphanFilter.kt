/*
 * Predicate on a bare receipt that is true only when both command id and content hash match. The
 * sequence is not checked.
 */
package com.zalvato.threeendapp.core

import com.zalvato.threeendapp.core.ThreeEndSu3CommandAdapter.Receipt

internal class CanAcknowledgeThroughOrphanFilter(
    private val commandId: String,
    private val contentHash: String,
) : (Receipt) -> Boolean {
    override fun invoke(it: Receipt): Boolean =
        it.commandId == commandId && it.contentHash == contentHash
}
