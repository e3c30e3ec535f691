/*
 * Marks one delivery complete in the ledger and, when the event index knows the owner, advances
 * that owner's bucket.
 */
package com.zalvato.threeendapp.core

import android.content.Context

internal class CompletePresentationAction(
    private val context: Context,
    private val ownerKey: String,
    private val deliveryToken: String
) : () -> Unit {
    override fun invoke() {
        // The owner is looked up before the ledger changes. A null owner still completes the
        // delivery but skips the cursor advance.
        val owner = ThreeEndReminderEventIndex(context)
            .lookupOwner(ownerKey, ThreeEndEstablishedReminderRuntime.currentBootCount(context))
        // Returns early, with nothing cancelled, when completeDelivery yields null for this owner
        // key and token.
        val completed = ThreeEndEstablishedReminderLedger(context)
            .completeDelivery(ownerKey, deliveryToken) ?: return
        ThreeEndEstablishedReminderRuntime.cancelPending(context, completed)
        owner?.let { ThreeEndEstablishedReminderRuntime.advanceCursorAndRegister(context, it.bucketKey) }
    }
}
