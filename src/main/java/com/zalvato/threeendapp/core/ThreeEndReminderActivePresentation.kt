/*
 * Immutable record of one reminder presentation: its id and hash, the stop requests it covers, and
 * the authority values tying it to a transaction and to stored package, index and ledger slots.
 */
package com.zalvato.threeendapp.core

data class ThreeEndReminderActivePresentation(
    val presentationId: String,
    val presentationHash: String,
    val requests: List<ThreeEndReminderStopRequest>,
    val authority: Authority,
    val plan: ThreeEndReminderPresentationPlan = ThreeEndReminderPresentationPlan(false, false, true, false),
    val processGeneration: String = "legacy-process",
    val screenWakeCapability: String = "LEGACY_UNKNOWN",
) {
    data class Authority(
        val transactionId: String,
        val packageSlot: String,
        val packageHash: String,
        val indexSlot: Int,
        val indexHash: String,
        val ledgerSlot: Int,
        val ledgerHash: String,
        val bindingHash: String,
        val infoRevision: Int,
    )
}
