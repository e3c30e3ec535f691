/*
 * Shows a package list as a read-only view that passes size and indexing to the delegate, and
 * carries the estimated server time and a legacy flag.
 */
package com.zalvato.threeendapp.core

import java.time.OffsetDateTime

internal class ClockedReminderPackageList(
    private val delegate: List<ThreeEndDataPackage>,
    override val estimatedServerNow: OffsetDateTime,
    override val legacyProvenance: Boolean
) : AbstractList<ThreeEndDataPackage>(), ThreeEndClockedReminderPackages {
    override val size: Int get() = delegate.size

    override fun get(index: Int): ThreeEndDataPackage = delegate[index]
}
