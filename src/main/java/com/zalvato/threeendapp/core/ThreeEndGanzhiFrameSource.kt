/*
 * Resolves a stored frame series into a snapshot for one user at one moment. loadValidSnapshot
 * asks ThreeEndGanzhiFrameSeriesStore for a stored snapshot, then passes it to
 * selectValidSnapshot. That method rejects the snapshot if any supplied expectation disagrees with
 * the manifest, resolves a lead, and finds the current and lead-offset entries. Entries come from
 * the stored entry reader when there is one, otherwise from a binary search over the series
 * boundaries in entryIndexAt. Mismatches and missing entries return null, while an unsupported
 * lead throws.
 */
package com.zalvato.threeendapp.core

import android.content.Context
import java.time.OffsetDateTime

internal object ThreeEndGanzhiFrameSource {
    /**
     * Each expected* argument left null skips its check; expectedUserId, now and trustedServerTime
     * are used only by the store lookup.
     */
    fun loadValidSnapshot(
        context: Context,
        expectedUserId: String,
        selectedLeadMinutes: Int? = null,
        now: OffsetDateTime = OffsetDateTime.now(),
        trustedServerTime: Boolean = false,
        expectedApplicationId: String? = null,
        expectedInfoRevision: Int? = null,
        expectedInfoHash: String? = null,
        expectedPermissionLevel: String? = null,
        expectedRuleVersion: String? = null,
        expectedEngineVersion: String? = null,
        expectedDataVersion: String? = null,
        expectedConfigHash: String? = null,
        expectedTimelineBasisHash: String? = null,
        expectedLocationHash: String? = null,
    ): ThreeEndGanzhiFrameSnapshot? {
        val stored = ThreeEndGanzhiFrameSeriesStore(context)
            .loadValidSnapshot(expectedUserId, now, trustedServerTime) ?: return null
        // From here on the store's estimatedServerNow replaces the caller's now, so entries are
        // picked at the store's time estimate rather than at the value passed in.
        return selectValidSnapshot(
            stored = stored,
            selectedLeadMinutes = selectedLeadMinutes,
            now = stored.estimatedServerNow,
            expectedApplicationId = expectedApplicationId,
            expectedInfoRevision = expectedInfoRevision,
            expectedInfoHash = expectedInfoHash,
            expectedPermissionLevel = expectedPermissionLevel,
            expectedRuleVersion = expectedRuleVersion,
            expectedEngineVersion = expectedEngineVersion,
            expectedDataVersion = expectedDataVersion,
            expectedConfigHash = expectedConfigHash,
            expectedTimelineBasisHash = expectedTimelineBasisHash,
            expectedLocationHash = expectedLocationHash,
        )
    }

    /**
     * Checks run in the written order, and the first failing one returns null before any entry
     * lookup.
     */
    internal fun selectValidSnapshot(
        stored: ThreeEndGanzhiFrameStoredSnapshot,
        selectedLeadMinutes: Int? = null,
        now: OffsetDateTime = stored.estimatedServerNow,
        expectedApplicationId: String? = null,
        expectedInfoRevision: Int? = null,
        expectedInfoHash: String? = null,
        expectedPermissionLevel: String? = null,
        expectedRuleVersion: String? = null,
        expectedEngineVersion: String? = null,
        expectedDataVersion: String? = null,
        expectedConfigHash: String? = null,
        expectedTimelineBasisHash: String? = null,
        expectedLocationHash: String? = null,
    ): ThreeEndGanzhiFrameSnapshot? {
        val manifest = stored.series.manifest
        if (expectedApplicationId != null && manifest.applicationId != expectedApplicationId) return null
        if (expectedInfoRevision != null && manifest.infoRevision != expectedInfoRevision) return null
        if (expectedPermissionLevel != null && manifest.permissionLevel != expectedPermissionLevel) return null
        if (expectedRuleVersion != null && manifest.ruleVersion != expectedRuleVersion) return null
        if (expectedEngineVersion != null && manifest.engineVersion != expectedEngineVersion) return null
        if (expectedDataVersion != null && manifest.dataVersion != expectedDataVersion) return null
        // Hash fields go through ThreeEndGanzhiFrameSeriesValidator.sameHash, whereas the fields
        // above use plain inequality.
        if (expectedConfigHash != null &&
            !ThreeEndGanzhiFrameSeriesValidator.sameHash(manifest.configHash, expectedConfigHash)
        ) return null
        if (expectedTimelineBasisHash != null &&
            !ThreeEndGanzhiFrameSeriesValidator.sameHash(manifest.timelineBasisHash, expectedTimelineBasisHash)
        ) return null
        if (expectedInfoHash != null &&
            !ThreeEndGanzhiFrameSeriesValidator.sameHash(manifest.infoHash, expectedInfoHash)
        ) return null
        if (expectedLocationHash != null &&
            !ThreeEndGanzhiFrameSeriesValidator.sameHash(manifest.locationHash, expectedLocationHash)
        ) return null
        // A null selectedLeadMinutes falls back to the manifest default. The result must be in
        // DISPLAY_LEAD_MINUTES, or require throws IllegalArgumentException instead of returning
        // null.
        val lead = selectedLeadMinutes ?: manifest.defaultLeadMinutes
        require(lead in ThreeEndGanzhiFrameSeriesTopology.DISPLAY_LEAD_MINUTES) {
            "ganzhi_frame_series_lead_invalid"
        }

        val nowMillis = now.toInstant().toEpochMilli()
        // Fragmented series read entries via the reader; otherwise fall back to the in-memory boundaries.
        val selection = stored.entryReader?.invoke(nowMillis, lead)
            ?: run {
                // This block runs either when there is no reader or when the reader found nothing.
                // In the second case the boundaries are not consulted and the snapshot is
                // rejected.
                if (stored.entryReader != null) return null
                val currentIndex = entryIndexAt(stored.series.boundaries, nowMillis) ?: return null
                // Example: currentIndex 5 and lead 3 give index 8. If entries holds only 8 items,
                // getOrNull makes selectedEntry null while dynamicEntry stays set.
                val selectedIndex = currentIndex + lead
                ThreeEndGanzhiFrameEntrySelection(
                    dynamicEntry = stored.series.entries[currentIndex],
                    selectedEntry = stored.series.entries.getOrNull(selectedIndex),
                )
            }
        // estimatedServerNow records the instant actually used, and selectedLeadMinutes records
        // the resolved lead rather than the raw argument.
        return ThreeEndGanzhiFrameSnapshot(
            seriesId = manifest.seriesId,
            userId = manifest.userId,
            applicationId = manifest.applicationId,
            infoRevision = manifest.infoRevision,
            infoHash = manifest.infoHash,
            permissionLevel = manifest.permissionLevel,
            configHash = manifest.configHash,
            timelineBasisHash = manifest.timelineBasisHash,
            locationHash = manifest.locationHash,
            zoneId = manifest.zoneId,
            estimatedServerNow = now,
            defaultLeadMinutes = manifest.defaultLeadMinutes,
            selectedLeadMinutes = lead,
            userGroup = manifest.userGroup,
            dynamicEntry = selection.dynamicEntry,
            selectedEntry = selection.selectedEntry,
        )
    }

    /**
     * Boundaries must be ascending. Entry i covers [boundaries[i], boundaries[i+1]), so n
     * boundaries define n-1 entries, and a time equal to the last boundary falls outside.
     */
    internal fun entryIndexAt(boundaries: List<Long>, epochMillis: Long): Int? {
        if (boundaries.size < 2 ||
            epochMillis < boundaries.first() ||
            epochMillis >= boundaries.last()
        ) {
            return null
        }
        var low = 0
        // The search runs over entry indices only, so middle + 1 always stays within boundaries.
        var high = boundaries.lastIndex - 1
        while (low <= high) {
            val middle = (low + high) ushr 1
            when {
                epochMillis < boundaries[middle] -> high = middle - 1
                // Example: boundaries [0, 60000, 120000] with 90000 start at low 0, high 1. Middle
                // 0 moves low to 1, then middle 1 fits both bounds and returns 1.
                epochMillis >= boundaries[middle + 1] -> low = middle + 1
                else -> return middle
            }
        }
        // This is reached only when boundaries are out of order, since for ascending input the
        // range check guarantees a match.
        return null
    }
}
