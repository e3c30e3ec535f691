/*
 * Stops the ThreeEndA1AlertService alert for a single ledger entry by passing that entry's
 * identity, so other alerts are not stopped.
 */
package com.zalvato.threeendapp.core

import android.content.Context

internal class StopEntryAlertAction(
    private val context: Context,
    private val entry: ThreeEndEstablishedReminderLedger.Entry
) : () -> Unit {
    override fun invoke() {
        ThreeEndA1AlertService.stop(context, entry.identity)
    }
}
