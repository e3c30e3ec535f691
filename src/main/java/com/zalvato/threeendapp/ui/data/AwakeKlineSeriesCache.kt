/*
 * Keeps loaded awake K-line series in memory, keyed by user, level and time range, behind
 * synchronized methods on one shared object. An entry holds either a series or only a retry
 * deadline. isFresh tells a caller whether to load again. putSeries stores a result and drops that
 * user's series with a different profileVersion. putUnavailable records a failed or missing load
 * and keeps any older series. points and downsampled read across every cached range of one user
 * and level.
 */
package com.zalvato.threeendapp.ui.data

import com.zalvato.threeendapp.core.AwakeKlineLevel
import com.zalvato.threeendapp.core.AwakeKlinePoint
import com.zalvato.threeendapp.core.ThreeEndAwakeKlineSeries

/**
 * 觉醒 K 线序列的内存缓存。
 */
object AwakeKlineSeriesCache {
  /**
   * Each distinct from/until range is its own entry, so overlapping ranges are stored separately
   * and only combined when read.
   */
  data class Key(
    val userId: String,
    val level: AwakeKlineLevel,
    val fromMillis: Long,
    val untilMillis: Long,
  )

  /**
   * A null series means nothing usable was loaded. retryAtElapsed is compared with caller-supplied
   * elapsed time.
   */
  data class Entry(
    val series: ThreeEndAwakeKlineSeries?,
    val statusVersion: Int?,
    val retryAtElapsed: Long,
  )

  private const val MAX_ENTRIES = 160
  const val FAILURE_RETRY_MS = 30_000L
  private const val UNAVAILABLE_RETRY_MS = 60_000L

  // 按访问顺序排列，超过上限时淘汰最久未使用的条目
  private val entries = object : LinkedHashMap<Key, Entry>(64, 0.75f, true) {
    // Runs after every insert, so the map never holds more than 160 entries; the 161st insert
    // drops the least recently read or written key.
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Key, Entry>?): Boolean =
      size > MAX_ENTRIES
  }

  @Synchronized
  fun isFresh(key: Key, statusVersion: Int?, nowElapsed: Long): Boolean {
    // A key never stored, or already evicted, is never fresh, so the caller loads it.
    val entry = entries[key] ?: return false
    // Example: a series stored with version 3 (retry 0) is stale when asked with version 4. After
    // putUnavailable at now 1000 with the default retry, it stays fresh until 61000.
    return when {
      // A cached series stays fresh until the status version changes; after a failed refresh it is
      // also held until the retry time.
      entry.series != null -> entry.statusVersion == statusVersion || nowElapsed < entry.retryAtElapsed
      else -> nowElapsed < entry.retryAtElapsed
    }
  }

  /**
   * filter builds a separate map, so removing its keys does not change the map while it is being
   * iterated. The target key itself is removed when its profileVersion differs, then written
   * again.
   */
  @Synchronized
  fun putSeries(key: Key, series: ThreeEndAwakeKlineSeries, statusVersion: Int?) {
    // 同一用户下 profileVersion 已变化的旧序列全部丢弃
    entries
      .filter { (other, entry) ->
        other.userId == key.userId && entry.series != null && entry.series.profileVersion != series.profileVersion
      }
      .keys
      .forEach(entries::remove)
    // A retry time of 0 makes freshness depend only on statusVersion matching.
    entries[key] = Entry(series = series, statusVersion = statusVersion, retryAtElapsed = 0L)
  }

  @Synchronized
  fun putUnavailable(key: Key, statusVersion: Int?, nowElapsed: Long, retryMs: Long = UNAVAILABLE_RETRY_MS) {
    // Only the retry deadline moves. An older series and its statusVersion stay, so the old data
    // can still be read until the next reload.
    val previous = entries[key]
    entries[key] = Entry(
      series = previous?.series,
      statusVersion = if (previous?.series != null) previous.statusVersion else statusVersion,
      retryAtElapsed = nowElapsed + retryMs,
    )
  }

  /**
   * Collects points from every cached range of this user and level, skipping entries without a
   * series, and merges them through AwakeKlineChunkPlanner.
   */
  @Synchronized
  fun points(userId: String, level: AwakeKlineLevel): List<AwakeKlinePoint> =
    AwakeKlineChunkPlanner.merge(
      entries
        .filterKeys { it.userId == userId && it.level == level }
        .values
        .mapNotNull { it.series?.points },
    )

  /**
   * False when no range is cached; true if any one cached range is downsampled.
   */
  @Synchronized
  fun downsampled(userId: String, level: AwakeKlineLevel): Boolean =
    entries
      .filterKeys { it.userId == userId && it.level == level }
      .values
      .any { it.series?.downsampled == true }

  @Synchronized
  fun clear() {
    entries.clear()
  }
}
