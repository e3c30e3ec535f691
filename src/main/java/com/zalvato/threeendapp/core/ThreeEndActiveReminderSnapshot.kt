/*
 * Reminder packages with a representative one, estimated server time and a legacy flag.
 */
package com.zalvato.threeendapp.core

import java.time.OffsetDateTime

data class ThreeEndActiveReminderSnapshot(
    val packages: List<ThreeEndDataPackage>,
    val representative: ThreeEndDataPackage,
    val estimatedServerNow: OffsetDateTime,
    val legacyProvenance: Boolean = false,
)
