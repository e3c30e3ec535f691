/*
 * Pairs a manifest with an estimated server time and the elapsed-realtime reading taken alongside
 * it.
 */
package com.zalvato.threeendapp.core

import java.time.OffsetDateTime

internal data class ThreeEndFlame2SeriesSnapshot(
    val manifest: ThreeEndFlame2SeriesManifest,
    val estimatedServerNow: OffsetDateTime,
    val estimatedAtElapsedRealtimeMs: Long
)
