/*
 * Polls the watch for one armed event until the user stops it there, the deadline passes or
 * pairing is lost. start hands a loop to the daemon pool. Each pass checks pairing, fetches
 * statuses and looks up a stop time for the event key. A found stop time fires onStopped and then
 * acks the newest status time. Leaving the loop without one fires onEnded. A partial wake lock,
 * timed to the deadline plus 5 s, covers the loop and is released in finally.
 */
package com.zalvato.threeendapp.core.watch

import android.content.Context
import android.os.PowerManager
import android.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 等待用户在手表上结束本场：周期性拉取 Watch 状态，用 endedAt 判定用户结束 → [onStopped] 并 ack 状态；
 * 截止或配对丢失 → [onEnded]。
 *
 * 拉取失败一律静默重试，永不据此判定结束。线程为 daemon，期间持有有时限的 wake lock。
 */
object ThreeEndWatchTakeoverMonitor {

  /** 轮询周期。 */
  const val POLL_MILLIS: Long = 5_000L
  /**
   * deadlineFor adds this to effectEndMillis. With effectEnd 2 min away, the deadline is effectEnd
   * + 5 s. With effectEnd 1 h away, the 15 min cap wins.
   */
  private const val END_GRACE_MILLIS: Long = 5_000L
  /** 硬超时：永不无限守 wake lock。 */
  private const val MAX_MONITOR_MILLIS: Long = 15L * 60L * 1000L

  /** daemon 线程池：纯后台轮询，不阻止进程退出。 */
  private val worker: ExecutorService = Executors.newCachedThreadPool { r ->
    Thread(r, "net-watch-takeover").apply { isDaemon = true }
  }

  /**
   * 开始为本场监控用户手表上的结束。用户在手表停 → [onStopped]；截止前未停或配对丢失 → [onEnded]；
   * 线程被中断时两者都不调用。回调跑在 worker 线程。
   */
  fun start(
    context: Context,
    item: ThreeEndWatchLink.ArmItem,
    onStopped: () -> Unit,
    onEnded: () -> Unit,
  ) {
    val app = context.applicationContext
    worker.execute {
      val deadline = deadlineFor(item, System.currentTimeMillis())
      val wakeLock = runCatching {
        val pm = app.getSystemService(PowerManager::class.java)
        // The timeout is the remaining time (at least 1 s) plus 5 s, so a deadline 60 s away gives
        // 65 s. If PowerManager is absent or acquire throws, wakeLock is null and polling runs
        // without it.
        pm?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "${app.packageName}:net-watch-takeover")
          ?.apply { setReferenceCounted(false); acquire((deadline - System.currentTimeMillis()).coerceAtLeast(1_000L) + 5_000L) }
      }.getOrNull()
      var stopped = false
      try {
        while (System.currentTimeMillis() < deadline) {
          // A lost pairing leaves stopped false, so onEnded fires after the loop.
          val paired = ThreeEndWatchLink.bound(app) ?: break // 配对没了 → 按结束处理
          // A failed fetch yields null and just sleeps to the next pass; it never ends monitoring.
          val fetched = ThreeEndWatchLink.fetchStatuses(app, paired).getOrNull() // 拉取失败 → 静默重试
          if (fetched != null) {
            val endedAt = ThreeEndWatchLink.stoppedAt(fetched, item.eventKey)
            if (endedAt != null) {
              // 用户在手表停了本场。
              Log.i("NetWatch", "takeover_stopped_on_watch event=${item.eventKey.takeLast(16)} at=$endedAt")
              // A throwing onStopped is only logged; the ack and stop still happen.
              runCatching { onStopped() }.onFailure { Log.w("NetWatch", "takeover_ack_fail ${it.javaClass.simpleName}") }
              // 确认已读到的最新状态。
              ThreeEndWatchLink.ackStatuses(app, paired, ThreeEndWatchLink.latestOccurredAt(fetched))
              stopped = true
              break
            }
          }
          // The sleep also runs after the final pass, so the loop can overrun the deadline by up
          // to 5 s plus fetch time.
          Thread.sleep(POLL_MILLIS)
        }
        if (!stopped) {
          Log.i("NetWatch", "takeover_ended event=${item.eventKey.takeLast(16)}")
          // Exceptions from onEnded are swallowed without a log.
          runCatching { onEnded() }
        }
      } catch (e: InterruptedException) {
        // Catching clears the interrupt flag, so it is set again; neither callback runs on this
        // path.
        Thread.currentThread().interrupt()
      } finally {
        runCatching { wakeLock?.release() }
      }
    }
  }

  /** 监控绝对截止：effectEnd+grace 与硬上限取小者。 */
  fun deadlineFor(item: ThreeEndWatchLink.ArmItem, nowMillis: Long): Long =
    minOf(item.effectEndMillis + END_GRACE_MILLIS, nowMillis + MAX_MONITOR_MILLIS)
}
