/*
 * Hands one ledger entry to ThreeEndEstablishedReminderRuntime.cancelPending as a no-argument
 * action that cleanup loops can run one at a time.
 */
package com.zalvato.threeendapp.core

import android.content.Context

internal class CancelPendingEntryAction(
    private val context: Context,
    private val entry: ThreeEndEstablishedReminderLedger.Entry
) : () -> Unit {
    override fun invoke() {
        ThreeEndEstablishedReminderRuntime.cancelPending(context, entry)
    }
}
