/*
 * Sends a stop completion to the ledger's completeStopped and returns its StopCompletion. The
 * completion is identified by command id, content hash, optional stream id and binding epoch, and
 * carries a fixed timestamp.
 */
package com.zalvato.threeendapp.core

import java.time.OffsetDateTime

@Suppress("UNCHECKED_CAST")
internal class CompleteStoppedOnLedger(
    private val commandId: String,
    private val contentHash: String,
    private val streamId: String?,
    private val bindingEpoch: Long,
    private val now: OffsetDateTime
) : (ThreeEndSu3DurableState.Ledger) -> ThreeEndSu3DurableState.StopCompletion {
    override fun invoke(ledger: ThreeEndSu3DurableState.Ledger): ThreeEndSu3DurableState.StopCompletion {
        // The stream id may be null and is passed through as it is.
        return ledger.completeStopped(commandId, contentHash, streamId, bindingEpoch, now)
    }
}
