/*
 * Confirms that a set of phone channels has started for a bridge token and returns the ledger's
 * PhoneActivationResult. The token, the channel set and the caller's time are fixed when the
 * object is built.
 */
package com.zalvato.threeendapp.core

import android.content.Context

import java.time.OffsetDateTime

@Suppress("UNCHECKED_CAST")
internal class ConfirmPhoneChannelsStartedOnLedger(
    private val token: ThreeEndSu3DurableState.BridgeToken,
    private val activeChannels: Set<ThreeEndSu3DurableState.PhoneChannel>,
    private val now: OffsetDateTime,
    private val context: Context
) : (ThreeEndSu3DurableState.Ledger) -> ThreeEndSu3DurableState.PhoneActivationResult {
    override fun invoke(
        ledger: ThreeEndSu3DurableState.Ledger
    ): ThreeEndSu3DurableState.PhoneActivationResult {
        // Only the decision time is computed here, from the context at call time. An empty channel
        // set is not checked before it goes to the ledger.
        return ledger.confirmPhoneChannelsStarted(
            token,
            activeChannels,
            now,
            ThreeEndSu3ExpiryClock.decisionTime(context)
        )
    }
}
