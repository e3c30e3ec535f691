/*
 * Caches a verified fragment under its key, paired with its fingerprint, and replaces any earlier
 * entry for that key.
 */
package com.zalvato.threeendapp.core

internal class VerifiedFragmentStore(
    private val key: String,
    private val fingerprint: String,
    private val verified: ThreeEndGanzhiFrameSeriesFragment,
) : () -> Unit {
    override fun invoke() {
        ThreeEndGanzhiFrameSeriesStore.VERIFIED_FRAGMENTS[key] = fingerprint to verified
    }
}
