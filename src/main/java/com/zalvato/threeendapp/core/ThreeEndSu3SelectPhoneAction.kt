/*
 * Wraps a phone-selection request as a function over the ledger, so it can be applied as a ledger
 * mutation. The token, reason and request time are fixed at construction.
 */
package com.zalvato.threeendapp.core

import android.content.Context
import java.time.OffsetDateTime

private class ThreeEndSu3SelectPhoneAction(
    private val token: ThreeEndSu3DurableState.BridgeToken,
    private val reason: ThreeEndSu3DurableState.FallbackReason,
    private val now: OffsetDateTime,
    private val context: Context,
) : (ThreeEndSu3DurableState.Ledger) -> ThreeEndSu3DurableState.PhoneSelectionResult {
    /**
     * The decision time is read from the expiry clock each time the action runs.
     */
    override fun invoke(
        ledger: ThreeEndSu3DurableState.Ledger,
    ): ThreeEndSu3DurableState.PhoneSelectionResult = ledger.selectPhone(
        token = token,
        reason = reason,
        requestedAt = now,
        now = ThreeEndSu3ExpiryClock.decisionTime(context),
    )
}
