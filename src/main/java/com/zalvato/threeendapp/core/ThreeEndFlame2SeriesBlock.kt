/*
 * Holds one block of a series and maps a timestamp to a global entry index using the block's time
 * boundaries.
 */
package com.zalvato.threeendapp.core

import org.json.JSONObject

internal data class ThreeEndFlame2SeriesBlock(
    val seriesId: String,
    val index: Int,
    val firstEntryIndex: Int,
    val boundaries: LongArray,
    val encodedChunk: String,
    val compressedSha256: String,
    val contentHash: String,
    val entries: List<JSONObject>,
    val raw: JSONObject,
) {
    fun entryIndexAt(epochMillis: Long): Int {
        // Boundaries act as sorted half-open ranges, and times outside [first, last) give -1.
        if (epochMillis < boundaries.first() || epochMillis >= boundaries.last()) return -1
        // Binary search for the last boundary not after epochMillis.
        var low = 0
        var high = boundaries.lastIndex
        while (low + 1 < high) {
            val middle = (low + high) ushr 1
            if (boundaries[middle] <= epochMillis) low = middle else high = middle
        }
        // With boundaries [0,10,20], firstEntryIndex 5 and time 12, low ends at 1, giving 6.
        return firstEntryIndex + low
    }
}
