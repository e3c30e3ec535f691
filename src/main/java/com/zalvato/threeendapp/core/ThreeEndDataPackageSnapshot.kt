/*
 * Pairs a data package with an estimated server time and its elapsed-realtime stamp.
 */
package com.zalvato.threeendapp.core

import java.time.OffsetDateTime

data class ThreeEndDataPackageSnapshot(
    val dataPackage: ThreeEndDataPackage,
    val estimatedServerNow: OffsetDateTime,
    val estimatedAtElapsedRealtimeMs: Long,
)
