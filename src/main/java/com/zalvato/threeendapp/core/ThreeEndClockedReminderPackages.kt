/*
 * Exposes an estimated server clock and a legacy provenance flag.
 */
package com.zalvato.threeendapp.core

import java.time.OffsetDateTime

internal interface ThreeEndClockedReminderPackages {
    val estimatedServerNow: OffsetDateTime?
    val legacyProvenance: Boolean
}
