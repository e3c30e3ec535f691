package com.zalvato.threeendapp.core

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.zalvato.threeendapp.BuildConfig
import java.time.OffsetDateTime
import kotlin.jvm.internal.Ref

internal class NetworkAccountGateway(
    context: Context,
    private val reminderSeries: ThreeEndReminderSeriesStore,
    private val reminderActivation: ThreeEndReminderActivationCoordinator,
    private val ganzhiFrameSeries: ThreeEndGanzhiFrameSeriesStore,
    private val flame2Series: ThreeEndFlame2TimelineSeriesStore,
    private val flame2Packages: ThreeEndDataPackageStore,
    private val flame2Versions: ThreeEndFlame2VersionTracker,
) : ThreeEndAccountGateway {
    private val appContext = context.applicationContext

    // Commits the downloaded flame2 and ganzhi frame lanes, then records the applied series version.
    private fun commitFlameLanes(
        flame2Download: Result<Flame2SeriesDownload>,
        currentFlame2Series: Ref.ObjectRef<ThreeEndFlame2SeriesSnapshot>,
        currentFlame2Package: Ref.ObjectRef<ThreeEndDataPackage>,
        ganzhiFrameDownload: Result<GanzhiFrameSeriesDownload>,
        ganzhiFrameDue: Boolean,
        ganzhiFrameFailure: Ref.ObjectRef<Throwable>,
        account: ThreeEndAccountStatus,
        session: ThreeEndSession,
        flame2Fresh: Ref.BooleanRef,
        api: ThreeEndApiClient,
        flame2Failure: Ref.ObjectRef<Throwable>,
        ganzhiFrameFresh: Ref.BooleanRef,
        commitServerNow: OffsetDateTime,
        commitElapsed: Long,
        committedLocation: ThreeEndLocationTrueSolarPackage?,
    ) {
        // A failed download is skipped here. Any error while committing is caught and stored in
        // flame2Failure instead of thrown, so the ganzhi lane below still runs.
        flame2Download.getOrNull()?.let { fresh ->
            runCatching {
                // The manifest must match the session user and every membership field of the
                // account. A mismatch throws inside runCatching, so nothing is activated and the
                // error becomes flame2Failure.
                fresh.manifest?.let { manifest ->
                    require(
                        manifest.userId == session.userId &&
                            manifest.applicationId == account.membershipApplicationId &&
                            manifest.infoRevision == account.membershipInfoRevision &&
                            manifest.infoHash == account.membershipInfoHash &&
                            manifest.permissionLevel == account.membershipLevel
                    ) { "flame2_series_membership_binding_mismatch" }
                    // A manifest that was not freshly downloaded is only checked against the
                    // binding, never activated again.
                    if (fresh.downloaded) {
                        val minimumMs = 0L
                        val started = System.nanoTime()
                        try {
                            flame2Series.activateValidated(
                                manifest,
                                commitServerNow,
                                requireNotNull(committedLocation) { "flame2_series_location_active_required" },
                                commitElapsed,
                                fresh.preverified,
                            )
                            // Stored legacy packages are dropped only after activation returns. If
                            // activation throws, they are kept.
                            flame2Packages.clearAll()
                        } finally {
                            // Integer division truncates, so 2_500_000 ns records as 2 ms.
                            val elapsedMs = (System.nanoTime() - started) / 1_000_000L
                            if (elapsedMs >= minimumMs) {
                                ThreeEndUnpackPerfLog.record("flame2_series_activate", elapsedMs)
                            }
                        }
                    }
                }
                fresh.legacyPackage?.let { legacy ->
                    validateMembershipBinding(session, account, legacy)
                    val timeline = flame2LocationBinding(legacy)
                    ThreeEndLocationLaneBindingPolicy.requireHashAndZone(
                        requireNotNull(committedLocation) { "flame2_timeline_location_active_required" },
                        timeline.first,
                        timeline.second,
                        "flame2_timeline_location_binding_mismatch",
                    )
                    // The legacy package is saved only after its membership and location bindings
                    // pass.
                    flame2Packages.save(legacy, commitServerNow, commitElapsed)
                }
            }.onSuccess {
                // Set only on success, so a failed commit never reports the flame2 lane as fresh.
                flame2Fresh.element = fresh.downloaded
                // A null or zero series version is neither marked applied nor acknowledged to the
                // server.
                account.flame2SeriesVersion?.takeIf { it >= 1 }?.let { version ->
                    flame2Versions.markApplied(session.userId, version)
                    sendFlame2Receipt(session, api, version)
                }
            }.onFailure { flame2Failure.element = it }
        }
        // The ganzhi frame lane binds to the freshest known flame2 timeline basis.
        val expectedTimelineBasisHash =
            flame2Download.getOrNull()?.manifest?.timelineBasisHash
                ?: flame2Download.getOrNull()?.legacyPackage?.let { timelineBasisHash(it) }
                ?: currentFlame2Series.element?.manifest?.timelineBasisHash
                ?: currentFlame2Package.element?.let { timelineBasisHash(it) }
        ganzhiFrameDownload.getOrNull()?.let { fresh ->
            runCatching {
                val manifest = fresh.series.manifest
                // The owner is checked apart from membership so the two failures carry different
                // messages.
                require(manifest.userId == session.userId) { "ganzhi_frame_series_owner_mismatch" }
                require(
                    manifest.applicationId == account.membershipApplicationId &&
                        manifest.infoRevision == account.membershipInfoRevision &&
                        manifest.infoHash == account.membershipInfoHash &&
                        manifest.permissionLevel == account.membershipLevel
                ) { "ganzhi_frame_series_membership_binding_mismatch" }
                if (fresh.downloaded) {
                    val minimumMs = 0L
                    val started = System.nanoTime()
                    try {
                        // Throws when no flame2 timeline basis is known from any source. The error
                        // is recorded in ganzhiFrameFailure.
                        ganzhiFrameSeries.activate(
                            fresh.series,
                            commitServerNow,
                            requireNotNull(expectedTimelineBasisHash) { "ganzhi_frame_series_timeline_binding_required" },
                            requireNotNull(committedLocation) { "ganzhi_frame_series_location_active_required" },
                            commitElapsed,
                        )
                    } finally {
                        val elapsedMs = (System.nanoTime() - started) / 1_000_000L
                        if (elapsedMs >= minimumMs) {
                            ThreeEndUnpackPerfLog.record("ganzhi_frame_series_activate", elapsedMs)
                        }
                    }
                }
            }.onSuccess {
                ganzhiFrameFresh.element = fresh.downloaded
            }.onFailure { ganzhiFrameFailure.element = it }
        }
        // Only a due frame lane with no recorded failure marks the frame version. This also covers
        // runs where nothing new was downloaded.
        if (ganzhiFrameDue && ganzhiFrameFailure.element == null) {
            account.flame2SeriesVersion?.takeIf { it >= 1 }?.let { version ->
                flame2Versions.markFrameApplied(session.userId, version)
            }
        }
    }

    private fun downloadReminderSeries(
        api: ThreeEndApiClient,
        session: ThreeEndSession,
        serverNow: OffsetDateTime,
        expectedApplicationId: String,
        expectedInfoRevision: Int,
        expectedInfoHash: String,
        /**
         * True to skip reusing the active package when it already matches the
         * downloaded manifest, so the package is staged again.
         */
        ignoreActive: Boolean = false,
    ): ReminderSeriesDownload? {
        // The profile directory authority must pass before any manifest is fetched or staging is
        // touched.
        val profileDirectory = api.profileDirectory(session.token)
        ThreeEndProfileDirectoryContract.requireActivePrimaryAuthority(
            profileDirectory,
            expectedApplicationId,
            expectedInfoRevision,
            expectedInfoHash,
        )
        val manifest = api.downloadReminderSeriesManifest(session.token, session.userId)
        // With no manifest on the server, staged fragments are discarded so they cannot mix into a
        // later series.
        if (manifest == null) {
            reminderSeries.clearStaging()
            return null
        }
        // A binding mismatch throws before the active snapshot or staging is read.
        if (
            manifest.applicationId != expectedApplicationId ||
            manifest.infoRevision != expectedInfoRevision ||
            !ThreeEndReminderSeriesValidator.sameHash(manifest.infoHash, expectedInfoHash)
        ) throw IllegalArgumentException("reminder_package_series_membership_binding_mismatch")
        // If the active fragment-backed series already has this series id and content hash,
        // reuse it instead of downloading every fragment again.
        val active = reminderSeries.loadValidSnapshot(session.userId, serverNow, true)
        // Only fragment-backed active series are reused. Any other kind is always staged again.
        if (!ignoreActive && active != null && active.fragmentBacked) {
            val activeSeriesId = active.series.manifest.seriesId
            if (
                activeSeriesId == manifest.seriesId &&
                ThreeEndReminderSeriesValidator.sameHash(active.series.manifest.contentHash, manifest.contentHash)
            ) {
                val t0 = SystemClock.elapsedRealtime()
                // Fully scrub the active index slot; if that fails, rebuild the index from the
                // active series, and fail when the rebuild fails too.
                val activeHash = active.series.manifest.contentHash
                // An exception from the scrub counts as unhealthy, the same as a false result.
                val healthy = runCatching {
                    val index = ThreeEndReminderEventIndex(
                        appContext,
                    )
                    index.scrubActiveSlotFully()
                }.getOrDefault(false)
                // The rebuild is tried only after a failed scrub. Its reason carries the active
                // content hash.
                if (!healthy && !reminderActivation.forceRebuildIndexFromActive(
                        session.userId,
                        "full_scrub_failed:$activeHash",
                    )
                ) {
                    throw IllegalStateException(
                        "reminder_index_same_package_rebuild_failed",
                    )
                }
                if (BuildConfig.DEBUG) Log.i(
                    "ThreeEndSync",
                    "reminder_index_full_scrub_ms=${SystemClock.elapsedRealtime() - t0}",
                )
                // The active series is reused, so staged data for it is cleared. downloaded =
                // false tells callers not to activate it again.
                reminderSeries.clearStaging()
                return ReminderSeriesDownload(active.series, downloaded = false)
            }
        }
        // Stage the new package, downloading only fragments that are not already staged.
        reminderSeries.prepare(manifest)
        // Fragments already staged are reused, and each new one is saved as soon as it arrives, so
        // an interrupted download resumes where it stopped.
        manifest.fragments.indices.forEach { index ->
            val staged =
                reminderSeries.loadStagedFragment(manifest, index)
                    ?: api.downloadReminderSeriesFragment(session.token, session.userId, manifest, index)
                        .also { reminderSeries.saveStagedFragment(manifest, it) }
            // Holds for reused and newly downloaded fragments alike, so a misplaced fragment stops
            // assembly.
            require(staged.index == index) { "reminder_package_series_fragment_index_invalid" }
        }
        return ReminderSeriesDownload(reminderSeries.assembleStaged(manifest), downloaded = true)
    }
}
