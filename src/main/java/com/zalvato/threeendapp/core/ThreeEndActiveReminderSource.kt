/*
 * Reads the active reminder data for a user, and returns nothing at all when the activation read
 * gate reports an inconsistent state. The series store is tried first. Only when it has no valid
 * snapshot is the single reminder package store read, wrapped as a one-package list. clearExpired
 * clears both stores.
 */
package com.zalvato.threeendapp.core

import android.content.Context
import java.time.OffsetDateTime

/**
 * Loads the validated reminder snapshot, preferring the series store and
 * falling back to the single reminder package store.
 */
object ThreeEndActiveReminderSource {
    fun loadValidSnapshot(
        context: Context,
        expectedUserId: String,
        now: OffsetDateTime = OffsetDateTime.now(),
        trustedServerTime: Boolean = false,
    ): ThreeEndActiveReminderSnapshot? {
        if (!ThreeEndReminderActivationReadGate.isConsistentOrLegacy(context)) return null
        // A series snapshot wins, and its package list keeps the series' legacy provenance flag.
        ThreeEndReminderSeriesStore(context).loadValidSnapshot(expectedUserId, now, trustedServerTime)?.let { series ->
            val insightSet = ClockedReminderPackageList(
                delegate = series.series.packages,
                estimatedServerNow = series.estimatedServerNow,
                legacyProvenance = series.legacyProvenance,
            )
            return ThreeEndActiveReminderSnapshot(
                insightSet,
                series.series.representative,
                series.estimatedServerNow,
                series.legacyProvenance,
            )
        }
        // In the single-package fallback, the representative is that one package and legacy
        // provenance is always false.
        return ThreeEndDataPackageStore(context, ThreeEndDataPackageLane.REMINDER).loadValidSnapshot(expectedUserId, now, trustedServerTime)?.let { snapshot ->
            val insightSet = ClockedReminderPackageList(listOf(snapshot.dataPackage), snapshot.estimatedServerNow, legacyProvenance = false)
            ThreeEndActiveReminderSnapshot(insightSet, insightSet.first(), snapshot.estimatedServerNow)
        }
    }

    fun clearExpired(
        context: Context,
        expectedUserId: String,
        now: OffsetDateTime = OffsetDateTime.now(),
    ): Boolean {
        // Both clears run as separate statements, so neither is skipped; the result is true when
        // either store cleared something.
        val seriesCleared = ThreeEndReminderSeriesStore(context).clearExpired(expectedUserId, now)
        val singleCleared = ThreeEndDataPackageStore(context, ThreeEndDataPackageLane.REMINDER).clearExpired(expectedUserId, now)
        return seriesCleared or singleCleared
    }
}
