/*
 * Activates a received frame series through a fixed sequence of checks. First it validates the
 * manifest and its location and zone binding. Next it stages the verified fragments, or confirms
 * that a matching staging already exists. Then it validates the assembled staging unless the
 * cached completion marker still matches, checks the timeline hash and the expiry, and only then
 * promotes the staging.
 */
package com.zalvato.threeendapp.core

import java.time.OffsetDateTime

internal class ActivateSeriesAction(
    private val series: ThreeEndGanzhiFrameSeries,
    private val expectedLocation: ThreeEndLocationTrueSolarPackage,
    private val store: ThreeEndGanzhiFrameSeriesStore,
    private val expectedTimelineBasisHash: String,
    private val receivedServerTime: OffsetDateTime,
    private val receivedElapsedRealtimeMs: Long?,
) : () -> Unit {
    override fun invoke() {
        val manifest = ThreeEndGanzhiFrameSeriesValidator.validateManifest(
            series.manifest.raw,
            series.manifest.userId,
        )
        ThreeEndLocationLaneBindingPolicy.requireHashAndZone(
            expectedLocation,
            manifest.locationHash,
            manifest.zoneId,
            "ganzhi_frame_series_location_binding_mismatch",
        )
        // When fragments arrive, the full set is checked against the manifest and staged; an empty
        // list instead requires a staging already made for this same manifest.
        if (series.fragments.isNotEmpty()) {
            val verified = ThreeEndGanzhiFrameSeriesValidator.validateComplete(manifest, series.fragments)
            store.stageVerifiedSeriesLocked(verified)
        } else {
            store.requireMatchingStagedManifest(manifest)
        }
        // Re-validate unless the already assembled staging matches this manifest.
        val assembled = ThreeEndGanzhiFrameSeriesStore.STAGED_COMPLETE
        // Any new fragments force validation because staging was just rewritten; otherwise the
        // cached pair must match both the manifest's key and its current staging stats.
        if (series.fragments.isNotEmpty() ||
            assembled == null ||
            assembled.first != store.stagedCompleteKey(manifest) ||
            assembled.second != store.stagingStatsLocked(manifest)
        ) {
            store.validateStagedCompleteLocked(manifest)
        }
        // The marker is cleared whether or not validation ran, so if a later check fails, the next
        // activation re-validates.
        ThreeEndGanzhiFrameSeriesStore.STAGED_COMPLETE = null
        require(
            ThreeEndGanzhiFrameSeriesValidator.sameHash(
                manifest.timelineBasisHash,
                expectedTimelineBasisHash,
            ),
        ) {
            "ganzhi_frame_series_timeline_binding_mismatch"
        }
        // Expiry is judged against the received server time rather than the device clock.
        require(OffsetDateTime.parse(manifest.validUntil).isAfter(receivedServerTime)) {
            "ganzhi_frame_series_received_expired"
        }
        store.promoteStagingLocked(
            manifest,
            receivedServerTime,
            receivedElapsedRealtimeMs,
        )
    }
}
