/*
 * Keeps the watch link's last success and last failure wall-clock times in SharedPreferences.
 * Success times are cached in memory and written to disk at most once per 10 s, and
 * lastAliveEpochMillis serves the cache, loading from disk only once. Failure times skip the cache
 * and hit disk on every write and read.
 */
package com.zalvato.threeendapp.core.watch

import android.content.Context

/**
 * 记录"手表链路最后一次成功 + 最后一次失败"墙钟（持久化）。成功 10s 写盘去抖。
 */
object WatchLinkLivenessStore {

  private const val PREFS = "watch_link_liveness_v1"
  private const val KEY_LAST_ALIVE = "last_alive_epoch_millis"
  private const val KEY_LAST_FAILURE = "last_failure_epoch_millis"
  private const val DISK_WRITE_MIN_GAP_MILLIS = 10_000L

  /**
   * Memory only; starting at 0 makes the first recordAlive with a real clock write to disk.
   */
  @Volatile private var lastDiskWriteAt: Long = 0L
  /**
   * -1 means not loaded yet; 0 loaded from disk means never recorded.
   */
  @Volatile private var cachedAliveAt: Long = -1L

  fun recordAlive(context: Context, nowEpochMillis: Long = System.currentTimeMillis()) {
    cachedAliveAt = nowEpochMillis
    // Recording at T, T+4 s and T+11 s writes at T and T+11 s; the T+4 s value lives only in the
    // cache.
    if (nowEpochMillis - lastDiskWriteAt < DISK_WRITE_MIN_GAP_MILLIS) return
    lastDiskWriteAt = nowEpochMillis
    runCatching {
      context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit().putLong(KEY_LAST_ALIVE, nowEpochMillis).apply()
    }
  }

  fun lastAliveEpochMillis(context: Context): Long {
    val cached = cachedAliveAt
    if (cached >= 0L) return cached
    // A read failure gives 0, which is then cached, so disk is not tried again.
    val value = runCatching {
      context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getLong(KEY_LAST_ALIVE, 0L)
    }.getOrDefault(0L)
    cachedAliveAt = value
    return value
  }

  fun recordFailure(context: Context, nowEpochMillis: Long = System.currentTimeMillis()) {
    runCatching {
      context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit().putLong(KEY_LAST_FAILURE, nowEpochMillis).apply()
    }
  }

  fun lastFailureEpochMillis(context: Context): Long = runCatching {
    context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .getLong(KEY_LAST_FAILURE, 0L)
  }.getOrDefault(0L)
}
