/*
 * Releases a watch on the ledger for a command id, content hash, stream id and binding epoch.
 * Unlike the stopping and completion wrappers, this one needs a non-null stream id.
 */
package com.zalvato.threeendapp.core

@Suppress("UNCHECKED_CAST")
internal class ReleaseWatchOnLedger(
    private val commandId: String,
    private val contentHash: String,
    private val streamId: String,
    private val bindingEpoch: Long
) : (ThreeEndSu3DurableState.Ledger) -> ThreeEndSu3DurableState.WatchReleaseResult {
    override fun invoke(ledger: ThreeEndSu3DurableState.Ledger): ThreeEndSu3DurableState.WatchReleaseResult {
        return ledger.releaseWatch(commandId, contentHash, streamId, bindingEpoch)
    }
}
