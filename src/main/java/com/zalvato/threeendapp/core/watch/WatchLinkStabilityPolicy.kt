/*
 * Stateless timing rules for watch link connections.
 */
package com.zalvato.threeendapp.core.watch

/**
 * 手表链路稳定性的纯决策。
 */
object WatchLinkStabilityPolicy {

  /** 连接拆除后到下次握手前的静默间隔。 */
  const val TEARDOWN_GAP_MILLIS: Long = 1_500L
  /** 会话 keep-alive 上限。 */
  const val SESSION_KEEP_ALIVE_MILLIS: Long = 8_000L

  /**
   * 3000 ms connect + 5000 ms read gives 9500 ms; 0 + 0 is floored to 1000, giving 2500.
   */
  fun requestTimeoutMillis(connectTimeoutMs: Int, readTimeoutMs: Int): Long =
    (connectTimeoutMs.toLong() + readTimeoutMs).coerceAtLeast(1_000L) + TEARDOWN_GAP_MILLIS

  /** 上次连接拆除后到本次握手前应静默时长，钳在 [0, TEARDOWN_GAP_MILLIS]。 */
  fun teardownWaitMillis(nowElapsed: Long, lastClosedElapsed: Long): Long {
    if (lastClosedElapsed <= 0L) return 0L
    // Closed at 10000 and now 10600 gives 900 ms; 1.5 s or more after closing gives 0. A
    // lastClosed of 0 or less means no prior close.
    return (TEARDOWN_GAP_MILLIS + lastClosedElapsed - nowElapsed).coerceIn(0L, TEARDOWN_GAP_MILLIS)
  }

  /**
   * Only a failure on a reused session gets one reconnect.
   */
  fun shouldReconnectAfterFailure(reusedSession: Boolean, alreadyReconnected: Boolean): Boolean =
    reusedSession && !alreadyReconnected
}
