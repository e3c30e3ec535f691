/*
 * Creates the data gateway, holds shared fetch limits, executors and flags, and provides session
 * checks, invalidation routines and a parallel retrying fetch. Both invalidation routines run
 * every step even after a failure, then rethrow the first error with later ones attached as
 * suppressed. fetchAllInOneContact runs one task per index on a bounded daemon pool; each task
 * retries with backoff, and the first failing index's error is thrown only after all tasks finish.
 */
package com.zalvato.threeendapp.core

import android.content.Context
import android.os.Build
import com.zalvato.threeendapp.ui.flame2.WatchActivity
import java.time.ZoneId
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.JvmStatic

object ThreeEndGatewayProvider {
    @JvmStatic
    fun create(context: Context): ThreeEndDataGateway {
        // Package trust is installed with the given context before the gateway is built on the
        // application context.
        ThreeEndDataPackageTrust.install(context)
        return NetworkThreeEndDataGateway(context.applicationContext)
    }
}

internal const val SERIES_FETCH_PARALLELISM: Int = 8
/**
 * fetchAllInOneContact caps parallelism at SERIES_FETCH_PARALLELISM, so a larger watch value would
 * still run at most that many workers.
 */
internal const val WATCH_SERIES_FETCH_PARALLELISM: Int = 8

/**
 * A single daemon thread runs submitted work one task at a time and does not keep the process
 * alive.
 */
internal val FLAME2_VERSION_EXECUTOR: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "three-end-flame2-version").apply { isDaemon = true }
}
internal val flame2VersionRefreshRunning = AtomicBoolean(false)
internal val chongGlyphFetchRunning = AtomicBoolean(false)
internal val chongHeGlyphFetchRunning = AtomicBoolean(false)
private const val SESSION_CHANGED_DURING_REQUEST = "session_changed_during_request"

internal fun requireCurrentSession(
    sessions: ThreeEndSessionStore,
    expected: ThreeEndSession,
) {
    // The mismatch is signalled only through IllegalArgumentException carrying the fixed message
    // constant.
    if (!sessions.isCurrent(expected)) {
        throw IllegalArgumentException(SESSION_CHANGED_DURING_REQUEST)
    }
}

fun invalidateReminderPackage(context: Context, packages: ThreeEndDataPackageStore) {
    var failure: Throwable? = null
    // Reminders are cancelled before packages are cleared, and the clear still runs if the cancel
    // throws.
    failure = invalidateReminderPackageAttempt(failure) {
        ThreeEndEstablishedReminderRuntime.cancelPendingAndRetainTerminal(context)
    }
    failure = invalidateReminderPackageAttempt(failure) {
        packages.clearAll()
    }
    failure?.let { throw it }
}

private fun invalidateReminderPackageAttempt(
    current: Throwable?,
    block: () -> Unit,
): Throwable? {
    // No failure keeps current; the first failure becomes current; later failures are added to it
    // as suppressed.
    val next = runCatching(block).exceptionOrNull() ?: return current
    if (current == null) return next
    current.addSuppressed(next)
    return current
}

/**
 * Runs four clearing steps in a fixed order, and each step runs regardless of earlier failures.
 */
fun invalidateAllBoundPackages(context: Context) {
    var failure: Throwable? = null
    failure = invalidateAllBoundPackagesAttempt(failure) {
        ThreeEndEstablishedReminderRuntime.cancelPendingAndRetainTerminal(context)
    }
    failure = invalidateAllBoundPackagesAttempt(failure) {
        ThreeEndDataPackageStore.clearAllLanes(context)
    }
    failure = invalidateAllBoundPackagesAttempt(failure) {
        ThreeEndFlame2TimelineSeriesStore(context).clearAll()
    }
    failure = invalidateAllBoundPackagesAttempt(failure) {
        ThreeEndPackageRefreshCadence(context).clear()
    }
    failure?.let { throw it }
}

private fun invalidateAllBoundPackagesAttempt(
    current: Throwable?,
    block: () -> Unit,
): Throwable? {
    val next = runCatching(block).exceptionOrNull() ?: return current
    if (current == null) return next
    current.addSuppressed(next)
    return current
}

internal fun ThreeEndDataPackage.timelineBasisHash(): String? {
    val payload = raw.getJSONObject("payload")
    return ThreeEndA483ManualFrameTimelineBindingValidator.validatePayload(payload)
}

internal fun ThreeEndDataPackage.flame2LocationBinding(): Pair<String, ZoneId> {
    val payload = raw.getJSONObject("payload")
    val timeline = ThreeEndFlame2TimelineEnvelopeValidator.parse(
        payload.getJSONObject("flame2Timeline"),
        applicationId,
        infoRevision,
        infoHash,
    )
    // The timeline is parsed against this package's applicationId, infoRevision and infoHash
    // before its location hash and zone are returned.
    return timeline.locationHash to timeline.zoneId
}

/** 并行拉取 count 个序列，每个失败时重试；全部完成后抛出第一个失败 */
fun fetchAllInOneContact(
    count: Int,
    threadName: String,
    parallelism: Int = SERIES_FETCH_PARALLELISM,
    retryDelayMs: (Int) -> Long = { failedAttempt ->
        val attempt = failedAttempt - 1
        SERIES_FETCH_RETRY_BASE_MS shl attempt
    },
    fetch: (dayOffset: Int) -> Unit,
) {
    // A count of zero or less returns before any pool is created.
    if (count <= 0) return
    // Example: parallelism 20 with count 3 gives coerceIn(1, 8) = 8, then coerceAtMost(3) = 3
    // workers.
    val workers = parallelism.coerceIn(1, SERIES_FETCH_PARALLELISM).coerceAtMost(count)
    val inFlight = Executors.newFixedThreadPool(workers) { runnable ->
        Thread(runnable, threadName).apply { isDaemon = true }
    }
    try {
        inFlight.fetchAllInOneContactLane(
            retryDelayMs = retryDelayMs,
            count = count,
            threadName = threadName,
            fetch = fetch,
        )
    } finally {
        // Runs after every job has been awaited or an exception escapes; shutdown does not
        // interrupt running tasks.
        inFlight.shutdown()
    }
}

private fun ExecutorService.fetchAllInOneContactLane(
    retryDelayMs: (Int) -> Long,
    count: Int,
    threadName: String,
    fetch: (dayOffset: Int) -> Unit,
) {
    // All tasks are submitted before any result is awaited, so indexes overlap up to the worker
    // count.
    val jobs = (0 until count).map { dayOffset ->
        submit(Callable<Throwable?> {
            val attempt = fun(): Throwable? {
                var lastFailure: Throwable? = null
                for (attempt in 1..SERIES_FETCH_MAX_ATTEMPTS) {
                    if (attempt > 1) {
                        // With the default delay, retries wait 1000, 2000 and 4000 ms (base
                        // shifted left by failedAttempt - 1), so one index spends at most 7 s
                        // sleeping.
                        val retryBackoffMs = retryDelayMs(attempt - 1)
                        Thread.sleep(retryBackoffMs.coerceAtLeast(0L))
                    }
                    // The first successful attempt ends the task with null.
                    val failure = runCatching { fetch(dayOffset) }.exceptionOrNull() ?: return null
                    lastFailure = failure
                    // Every failed attempt, including the last, is logged with the status code
                    // only for ThreeEndApiException.
                    ThreeEndUnpackPerfLog.record(
                        event = "series_fetch_retry",
                        elapsedMs = 0L,
                        detail = "lane=$threadName index=$dayOffset attempt=$attempt" +
                            " error=${failure.javaClass.simpleName}:" +
                            "${(failure as? ThreeEndApiException)?.statusCode ?: ""}:" +
                            "${failure.message}",
                    )
                }
                return lastFailure
            }
            attempt()
        })
    }
    // Waits for every job in index order and throws the lowest index's last failure; failures of
    // other indexes are dropped.
    jobs.mapNotNull { it.get() }.firstOrNull()?.let { throw it }
}

internal const val SERIES_FETCH_MAX_ATTEMPTS = 4
internal const val SERIES_FETCH_RETRY_BASE_MS = 1_000L

/** 测试覆盖值优先，否则按设备身份选择并发数。 */
fun seriesFetchParallelism(context: Context): Int {
    // A test override is returned as-is, ahead of the device check.
    ThreeEndExpiryTestHook.fetchParallelismOverride(context)?.let { return it }
    val upgradeEligible = WatchActivity.isXtqWatchIdentity(
        Build.MODEL.orEmpty(),
        Build.DEVICE.orEmpty(),
        Build.BRAND.orEmpty(),
        Build.MANUFACTURER.orEmpty(),
    )
    // Both constants are 8, so both branches currently return the same value.
    return if (upgradeEligible) WATCH_SERIES_FETCH_PARALLELISM else SERIES_FETCH_PARALLELISM
}
