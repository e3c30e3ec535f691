/*
 * Holds a timeline's validity window, zone, location hash, entry boundaries and chunk data, and
 * maps a timestamp to an entry. Entry i covers boundaries[i] inclusive to boundaries[i+1]
 * exclusive, so boundaries must be ascending.
 */
package com.zalvato.threeendapp.core

import java.time.OffsetDateTime
import java.time.ZoneId

data class ThreeEndFlame2TimelineEnvelope(
    val effectiveFrom: OffsetDateTime,
    val effectiveUntil: OffsetDateTime,
    val zoneId: ZoneId,
    val locationHash: String,
    val boundaries: LongArray,
    val chunks: List<String>,
    val chunkSha256: List<String>,
) {
    val entryCount: Int
        get() = boundaries.size - 1

    fun entryIndexAt(epochMillis: Long): Int {
        if (epochMillis < boundaries.first() || epochMillis >= boundaries.last()) return -1
        var low = 0
        var high = boundaries.size - 1
        while (low + 1 < high) {
            val middle = (low + high) ushr 1
            // The binary search keeps boundaries[low] <= epochMillis < boundaries[high]. For [0,
            // 10, 20] and 15, middle 1 gives low 1, the loop stops, and entry 1 is returned.
            if (boundaries[middle] <= epochMillis) low = middle else high = middle
        }
        return if (low in 0 until entryCount) low else -1
    }

    companion object {
        const val CHUNK_COUNT = 72
        const val CHUNK_MINUTES = 60
        const val ENTRY_COUNT = 4320
        const val MIN_ENTRY_COUNT = 4320
        const val MAX_ENTRY_COUNT = 4325
    }
}
