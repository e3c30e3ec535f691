/*
 * Stages one numbered block of a Flame2 series manifest and is passed around as an (Int) -> Unit
 * callback. It draws the block from local storage, from the active manifest or from the API, and
 * counts each rebuilt block in a shared AtomicInteger.
 */
package com.zalvato.threeendapp.core

import java.util.concurrent.atomic.AtomicInteger

private class Flame2SeriesBlockStager(
    private val payloadBlocks: Set<Int>,
    private val gateway: NetworkAccountGateway,
    private val manifest: ThreeEndFlame2SeriesManifest,
    private val activeManifest: ThreeEndFlame2SeriesManifest?,
    private val api: ThreeEndApiClient,
    private val session: ThreeEndSession,
    private val rebuilt: AtomicInteger,
) : (Int) -> Unit {
    // Keeps an already staged block; otherwise rebuilds it from the active series or downloads it.
    override fun invoke(index: Int) {
        // The payload flag is worked out once, and the same value goes to the staged lookup, the
        // rebuild and the download.
        val payload = index in payloadBlocks
        if (gateway.flame2Series.loadStagedBlock(manifest, index, payload) != null) return
        val rebuiltBlock = activeManifest?.let {
            gateway.flame2Series.rebuildFromActive(it, manifest, index, payload)
        }
        if (rebuiltBlock != null) {
            gateway.flame2Series.saveStagedBlock(manifest, rebuiltBlock)
            // Only rebuilt blocks bump the shared counter, so already staged and downloaded blocks
            // leave it unchanged.
            rebuilt.incrementAndGet()
        } else {
            // This branch runs when there is no active manifest or when the rebuild returned null.
            val downloaded = api.downloadFlame2SeriesBlock(session.token, manifest, index, payload)
            gateway.flame2Series.saveStagedBlock(manifest, downloaded)
        }
    }
}
