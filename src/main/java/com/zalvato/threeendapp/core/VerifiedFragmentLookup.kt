/*
 * Returns the cached verified fragment for a key only if its stored fingerprint equals this one; a
 * missing key or a different fingerprint gives null.
 */
package com.zalvato.threeendapp.core

internal class VerifiedFragmentLookup(
    private val key: String,
    private val fingerprint: String,
) : () -> ThreeEndGanzhiFrameSeriesFragment? {
    override fun invoke(): ThreeEndGanzhiFrameSeriesFragment? =
        ThreeEndGanzhiFrameSeriesStore.VERIFIED_FRAGMENTS[key]
            ?.takeIf { it.first == fingerprint }
            ?.second
}
