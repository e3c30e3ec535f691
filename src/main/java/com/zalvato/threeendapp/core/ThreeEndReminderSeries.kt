/*
 * Groups reminder fragments under a manifest and exposes their data packages as a list view that
 * also carries the series clock estimate and provenance flag.
 */
package com.zalvato.threeendapp.core

import java.time.OffsetDateTime

data class ThreeEndReminderSeries(
    val manifest: ThreeEndReminderSeriesManifest,
    val fragments: List<ThreeEndReminderSeriesFragment>,
    val estimatedServerNow: OffsetDateTime? = null,
    val legacyProvenance: Boolean = false,
) {
    /**
     * The view reads fragments on every access instead of copying them, so size and get follow the
     * fragments list.
     */
    val packages: List<ThreeEndDataPackage> = object : AbstractList<ThreeEndDataPackage>(),
        ThreeEndClockedReminderPackages {
        override val size: Int get() = fragments.size

        override val estimatedServerNow: OffsetDateTime?
            get() = this@ThreeEndReminderSeries.estimatedServerNow

        override val legacyProvenance: Boolean
            get() = this@ThreeEndReminderSeries.legacyProvenance

        override fun get(index: Int): ThreeEndDataPackage = this@ThreeEndReminderSeries.fragments[index].dataPackage
    }

    /**
     * Throws NoSuchElementException when there are no fragments; otherwise the first package is
     * computed once under a lock.
     */
    val representative: ThreeEndDataPackage by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        packages.first()
    }
}
