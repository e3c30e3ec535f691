/*
 * Coordinates awake K-line loading. start loads the session on a single worker thread, and request
 * debounces window requests by 200 ms on the main thread. dispatch then turns each level's window
 * into planned chunks and fetches only those that are neither in flight nor fresh in
 * AwakeKlineSeriesCache. Each result is written to the cache on the worker, after which inFlight
 * is cleared and onLevelChanged fires from a main-thread post. Readers pull points from the cache
 * by userId, so they get empty results until the session loads.
 */
package com.zalvato.threeendapp.ui.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.zalvato.threeendapp.core.AwakeKlineLevel
import com.zalvato.threeendapp.core.AwakeKlinePoint
import com.zalvato.threeendapp.core.ThreeEndAwakeKlineVersion
import com.zalvato.threeendapp.core.ThreeEndGatewayProvider
import com.zalvato.threeendapp.core.ThreeEndSession
import com.zalvato.threeendapp.core.ThreeEndSessionStore
import java.util.concurrent.Executors

/** Loads the session and fetches awake K-line chunks for the latest debounced window request. */
internal class AwakeKlineDataController(
    context: Context,
    private val onLevelChanged: (AwakeKlineLevel) -> Unit,
) {
    /**
     * Holds the latest window for each level as a pair of center epoch millis and visible node
     * count, in the form chunksFor takes, plus the renderable range.
     */
    private data class Request(
        val windows: Map<AwakeKlineLevel, Pair<Double, Float>>,
        val rangeStart: Long,
        val rangeEnd: Long,
    )

    private val appContext = context.applicationContext
    private val gateway = ThreeEndGatewayProvider.create(appContext)
    private val sessions = ThreeEndSessionStore(appContext)
    private val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Keys of chunks with a fetch still running. It is changed only inside main-thread callbacks,
     * it stops a chunk being fetched twice across dispatches, and isLoading reads it.
     */
    private val inFlight = linkedSetOf<AwakeKlineSeriesCache.Key>()
    /**
     * Only the newest request is kept, and it is never cleared. This lets it be replayed once the
     * session loads, because dispatch returns early while session is null.
     */
    private var pending: Request? = null
    private var active = false
    private var destroyed = false
    /**
     * Marked volatile because the worker thread writes it while the main thread reads it.
     */
    @Volatile private var session: ThreeEndSession? = null
    /**
     * Reads pending only when the runnable actually runs, so a debounced burst dispatches just the
     * last request.
     */
    private val flush = Runnable { pending?.let(::dispatch) }

    val userId: String? get() = session?.userId

    fun start(onSession: (ThreeEndSession?) -> Unit) {
        active = true
        submit {
            // A failed load counts as no session: onSession receives null and dispatch keeps
            // returning early.
            val loaded = runCatching { sessions.load() }.getOrNull()
            session = loaded
            main.post {
                if (destroyed) return@post
                onSession(loaded)
                // Replays a request that arrived before the session existed.
                pending?.let(::dispatch)
            }
        }
    }

    fun stop() {
        active = false
        // This only cancels the debounce. Fetches already submitted still finish, fill the cache
        // and post onLevelChanged.
        main.removeCallbacks(flush)
    }

    fun destroy() {
        destroyed = true
        active = false
        // Removes every queued main-thread callback. shutdownNow also interrupts running worker
        // tasks and discards queued ones.
        main.removeCallbacksAndMessages(null)
        worker.shutdownNow()
    }

    fun request(
        windows: Map<AwakeKlineLevel, Pair<Double, Float>>,
        rangeStart: Long,
        rangeEnd: Long,
    ) {
        pending = Request(windows, rangeStart, rangeEnd)
        main.removeCallbacks(flush)
        // Each call restarts the 200 ms timer, so a burst of calls dispatches once, 200 ms after
        // the last call.
        main.postDelayed(flush, 200)
    }

    fun points(level: AwakeKlineLevel): List<AwakeKlinePoint> =
        userId?.let { AwakeKlineSeriesCache.points(it, level) } ?: emptyList()

    fun downsampled(level: AwakeKlineLevel): Boolean =
        userId?.let { AwakeKlineSeriesCache.downsampled(it, level) } ?: false

    fun isLoading(level: AwakeKlineLevel): Boolean = inFlight.any { it.level == level }

    private fun dispatch(request: Request) {
        if (!active || destroyed) return
        val currentSession = session ?: return
        // version and now are read once per dispatch and shared by every freshness check in it.
        val version = ThreeEndAwakeKlineVersion.current(currentSession.userId)
        val now = SystemClock.elapsedRealtime()
        request.windows.forEach { (level, window) ->
            AwakeKlineChunkPlanner.chunksFor(
                level,
                window.first,
                window.second,
                request.rangeStart,
                request.rangeEnd,
            ).forEach { (startMillis, untilMillis) ->
                val key = AwakeKlineSeriesCache.Key(
                    currentSession.userId,
                    level,
                    startMillis,
                    untilMillis,
                )
                // A chunk is skipped if its fetch is already pending or if the cache reports it
                // fresh for this version at now.
                if (key !in inFlight && !AwakeKlineSeriesCache.isFresh(key, version, now)) {
                    inFlight += key
                    fetch(currentSession, key, version)
                }
            }
        }
    }

    private fun fetch(
        currentSession: ThreeEndSession,
        key: AwakeKlineSeriesCache.Key,
        version: Int?,
    ) {
        submit {
            val result = runCatching {
                gateway.energy.awakeKlineSeries(
                    currentSession,
                    key.level,
                    key.fromMillis,
                    key.untilMillis,
                )
            }
            // Uses the same elapsedRealtime clock as now in dispatch, so stored times and
            // freshness checks are measured on one clock.
            val completedAt = SystemClock.elapsedRealtime()
            result.onSuccess { payload ->
                if (payload == null) {
                    AwakeKlineSeriesCache.putUnavailable(key, version, completedAt)
                } else {
                    AwakeKlineSeriesCache.putSeries(key, payload, version)
                }
            }
            result.onFailure {
                AwakeKlineSeriesCache.putUnavailable(key, version, completedAt, 30_000)
            }
            main.post {
                // Runs on the main thread, where dispatch reads inFlight. The destroyed check
                // covers completions posted after destroy cleared the queue.
                inFlight -= key
                if (!destroyed) onLevelChanged(key.level)
            }
        }
    }

    private fun submit(block: () -> Unit) {
        if (destroyed) return
        // execute throws RejectedExecutionException once the worker has been shut down, and
        // runCatching turns that into silently dropping the block.
        runCatching { worker.execute(block) }
    }
}
