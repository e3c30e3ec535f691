/*
 * Pure checks that decide whether cached energy-page state still belongs to the current data. In
 * legacy mode, the active legacy content hash must be present and equal to the stored one, and the
 * series generation must be unchanged. Otherwise, both generations must match.
 */
package com.zalvato.threeendapp.ui.flame2

object EnergyPageCacheBinding {
    fun boundToActivePackage(
        legacyState: Boolean,
        stateContentHash: String,
        stateSeriesGeneration: Long,
        stateLegacyGeneration: Long,
        activeLegacyContentHash: String?,
        currentSeriesGeneration: Long,
        currentLegacyGeneration: Long,
    ): Boolean {
        return if (legacyState) {
            activeLegacyContentHash != null &&
                activeLegacyContentHash == stateContentHash &&
                currentSeriesGeneration == stateSeriesGeneration
        } else {
            currentSeriesGeneration == stateSeriesGeneration &&
                currentLegacyGeneration == stateLegacyGeneration
        }
    }

    fun sameLocation(
        stateZoneId: String,
        stateLocationHash: String,
        basisZoneId: String?,
        basisLocationHash: String?,
    ): Boolean {
        // Missing basis values never count as the same location, even if the stored ones are
        // present.
        return basisZoneId != null &&
            basisLocationHash != null &&
            stateZoneId == basisZoneId &&
            stateLocationHash == basisLocationHash
    }
}
