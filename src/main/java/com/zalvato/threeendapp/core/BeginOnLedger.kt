/*
 * Begins a command on whichever ledger it is invoked with, passing the current time and a decision
 * time taken from the expiry clock.
 */
package com.zalvato.threeendapp.core

import android.content.Context

import java.time.OffsetDateTime

@Suppress("UNCHECKED_CAST")
internal class BeginOnLedger(
    private val command: ThreeEndSu3CommandAdapter.Command,
    private val context: Context
) : (ThreeEndSu3DurableState.Ledger) -> ThreeEndSu3DurableState.Begin {
    override fun invoke(ledger: ThreeEndSu3DurableState.Ledger): ThreeEndSu3DurableState.Begin {
        // Both times are read at each invocation rather than at construction, so a delayed call
        // still gets fresh values.
        return ledger.begin(
            command,
            OffsetDateTime.now(),
            ThreeEndSu3ExpiryClock.decisionTime(context)
        )
    }
}
