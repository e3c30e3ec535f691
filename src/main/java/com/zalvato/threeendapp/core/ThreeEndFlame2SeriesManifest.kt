/*
 * Holds one parsed series manifest (identifiers, hashes, versions, time bounds and JSON objects)
 * with an ordered list of block descriptors, and binary-searches that list for the block
 * containing an epoch-millisecond instant.
 */
package com.zalvato.threeendapp.core

import java.time.OffsetDateTime
import java.time.ZoneId
import org.json.JSONObject

/**
 * System Flame v2 series manifest 本地解析结构。
 */
internal data class ThreeEndFlame2SeriesManifest(
    val seriesId: String,
    val userId: String,
    val applicationId: String,
    val infoRevision: Int,
    val infoHash: String,
    val infoSchemaVersion: String,
    val infoSchemaHash: String,
    val informationNumber: String,
    val permissionLevel: String,
    val ruleVersion: String,
    val engineVersion: String,
    val dataVersion: String,
    val configHash: String,
    val timelineBasisHash: String,
    val locationHash: String,
    val zoneId: ZoneId,
    val generatedAt: OffsetDateTime,
    val effectiveFrom: OffsetDateTime,
    val effectiveUntil: OffsetDateTime,
    val validUntil: OffsetDateTime,
    val flame2: JSONObject,
    val displayGroups: JSONObject,
    val blocks: List<ThreeEndFlame2BlockDescriptor>,
    val contentHash: String,
    val raw: JSONObject
) {
    /** 二分查找包含 epochMillis 的 block 下标，不在范围内时返回 -1。 */
    fun blockIndexAt(epochMillis: Long): Int {
        // Requires a non-empty blocks list, since first() and last() throw on an empty one.
        val first = blocks.first()
        val last = blocks.last()
        // Each block covers the half-open range from firstBoundaryEpochMillis up to
        // endBoundaryEpochMillisExclusive.
        if (epochMillis < first.firstBoundaryEpochMillis || epochMillis >= last.endBoundaryEpochMillisExclusive) return -1
        var lo = 0
        var hi = blocks.lastIndex
        // The search assumes blocks sorted ascending without overlap; for example, with blocks
        // [0,10), [10,20), [20,30) and instant 15, mid is 1 and is returned, while an instant in a
        // gap between blocks ends at -1.
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            val block = blocks[mid]
            when {
                epochMillis < block.firstBoundaryEpochMillis -> hi = mid - 1
                epochMillis >= block.endBoundaryEpochMillisExclusive -> lo = mid + 1
                else -> return mid
            }
        }
        return -1
    }
}
