/*
 * Plans which chunks of awake K-line points to fetch around a viewport, merges fetched chunks into
 * one series sorted by time, and finds the index of the current point. Every chunk starts and ends
 * on a multiple of chunkMillis. Chunks that touch share boundary timestamps, and merge drops those
 * duplicates.
 */
package com.zalvato.threeendapp.ui.data

import com.zalvato.threeendapp.core.AwakeKlineLevel
import com.zalvato.threeendapp.core.AwakeKlinePoint
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

internal object AwakeKlineChunkPlanner {
    /** Number of nodes covered by one fetched chunk. */
    const val CHUNK_NODES = 48L

    fun chunkMillis(level: AwakeKlineLevel): Long = CHUNK_NODES * level.nodeMillis

    fun chunksFor(
        level: AwakeKlineLevel,
        centerMillis: Double,
        visibleNodes: Float,
        rangeStart: Long,
        rangeEnd: Long,
    ): List<Pair<Long, Long>> {
        val viewport = visibleNodes.toDouble() * level.nodeMillis
        // The wanted span reaches 1.5 viewports on each side of the center and is clamped to one
        // node beyond the range, so 10 visible nodes centered at c cover c-15 to c+15 nodes.
        val wantedStart = max(centerMillis - viewport * 1.5, (rangeStart - level.nodeMillis).toDouble())
        val wantedEnd = min(centerMillis + viewport * 1.5, (rangeEnd + level.nodeMillis).toDouble())
        if (wantedEnd <= wantedStart) return emptyList()
        val step = chunkMillis(level)
        val first = Math.floorDiv(wantedStart.toLong(), step)
        // Taking ceil and then subtracting 1 keeps an end that falls exactly on a boundary in the
        // earlier chunk: with a step of 48 and a wanted end of 96, the last index is floorDiv(95,
        // 48) = 1, which gives [48, 96).
        val last = Math.floorDiv(ceil(wantedEnd).toLong() - 1L, step)
        return (first..last).map { index -> index * step to (index + 1L) * step }
    }

    /**
     * sortedBy is stable and distinctBy keeps the first occurrence, so when two points share an
     * epochMillis the one from the earlier part wins.
     */
    fun merge(parts: List<List<AwakeKlinePoint>>): List<AwakeKlinePoint> =
        parts.flatten().sortedBy { it.epochMillis }.distinctBy { it.epochMillis }

    /** Day/Year pick the nearest point within one node; finer levels take the last point at or before now. */
    fun currentIndex(points: List<AwakeKlinePoint>, nowMillis: Long, level: AwakeKlineLevel): Int {
        if (level == AwakeKlineLevel.DAY || level == AwakeKlineLevel.YEAR) {
            return points.indices.minByOrNull { abs(points[it].epochMillis - nowMillis) }
                ?.takeIf { abs(points[it].epochMillis - nowMillis) <= level.nodeMillis }
                ?: -1
        }
        val point = points.indices.lastOrNull { points[it].epochMillis <= nowMillis } ?: return -1
        // If the newest point is more than one node older than now, the present moment isn't
        // covered, so the result is -1 instead of a stale index.
        if (point == points.lastIndex && nowMillis - points[point].epochMillis > level.nodeMillis) return -1
        return point
    }
}
