/*
 * Passes a stopping observation to the ledger's observeStopping and returns its Boolean result.
 * The observation holds the command id, content hash, a stream id that may be null, the binding
 * epoch and a takeover lease deadline.
 */
package com.zalvato.threeendapp.core

@Suppress("UNCHECKED_CAST")
internal class ObserveStoppingOnLedger(
    private val commandId: String,
    private val contentHash: String,
    private val streamId: String?,
    private val bindingEpoch: Long,
    private val takeoverLeaseUntilEpochMillis: Long
) : (ThreeEndSu3DurableState.Ledger) -> Boolean {
    /**
     * The lease deadline is a raw epoch-millisecond Long, not an OffsetDateTime, and is passed
     * through without conversion.
     */
    override fun invoke(ledger: ThreeEndSu3DurableState.Ledger): Boolean {
        return ledger.observeStopping(
            commandId,
            contentHash,
            streamId,
            bindingEpoch,
            takeoverLeaseUntilEpochMillis
        )
    }
}
