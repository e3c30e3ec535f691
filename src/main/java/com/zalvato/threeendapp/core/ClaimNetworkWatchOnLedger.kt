/*
 * Claims a network watch on the given ledger for a command and a takeover. It passes along a
 * caller-supplied time and a decision time that the expiry clock works out from the Android
 * context.
 */
package com.zalvato.threeendapp.core

import android.content.Context

import java.time.OffsetDateTime

@Suppress("UNCHECKED_CAST")
internal class ClaimNetworkWatchOnLedger(
    private val command: ThreeEndSu3CommandAdapter.Command,
    private val takeover: ThreeEndSu3DurableState.NetworkWatchTakeover,
    private val now: OffsetDateTime,
    private val context: Context
) : (ThreeEndSu3DurableState.Ledger) -> ThreeEndSu3DurableState.ClaimResult {
    override fun invoke(ledger: ThreeEndSu3DurableState.Ledger): ThreeEndSu3DurableState.ClaimResult {
        // The now value is fixed when the object is built, but the decision time is read again on
        // each call.
        return ledger.claimNetworkWatch(
            command,
            takeover,
            now,
            ThreeEndSu3ExpiryClock.decisionTime(context)
        )
    }
}
