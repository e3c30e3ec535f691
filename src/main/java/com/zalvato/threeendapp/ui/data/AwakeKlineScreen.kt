/*
 * Connects the K-line chart to a data controller and a per-user settings store, driven by an
 * Activity's lifecycle. Viewport moves and settings changes both recompute range bounds from the
 * current time and zone, then ask the controller for the chart's visible windows. The controller
 * calls back once per level, and each callback pushes that level's series into the chart. resume()
 * starts the controller, which loads the session's settings and pushes every level, and starts a
 * once-per-second tick that refreshes zone, time basis, range, now marker and clock text. pause()
 * stops the tick and controller; destroy() pauses before destroying the controller.
 */
package com.zalvato.threeendapp.ui.data

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import com.zalvato.threeendapp.core.AwakeKlineLevel
import com.zalvato.threeendapp.core.ThreeEndLocationTrueSolarClock
import com.zalvato.threeendapp.ui.flame2.AwakeFlame2DataBridge
import java.time.ZoneId

/**
 * Composes the K-line chart, the shared controller and the per-user settings
 * store into the three calls an Activity needs: resume, pause and destroy.
 */
class AwakeKlineScreen(
    private val activity: Activity,
    val chart: AwakeKlineView,
    private val backToNow: View?,
    private val onClock: (String) -> Unit,
) {
    private val main = Handler(Looper.getMainLooper())
    private val store = DataChartSettingsStore(activity)
    /**
     * Each level callback re-reads that level's points, downsampled data and loading state from
     * the controller.
     */
    private val controller = AwakeKlineDataController(activity) { level -> pushLevel(level) }
    /**
     * Replaced by the tick from the confirmed location clock; a change triggers a fresh data
     * request.
     */
    private var zone: ZoneId = DataChartPolicy.FALLBACK_ZONE
    private var resumed = false

    /**
     * Stays NO_USER until the start callback supplies a session, so store reads and writes use
     * that key until then.
     */
    var userId: String = NO_USER
        private set
    var settings: DataChartSettings = DataChartPolicy.DEFAULT_SETTINGS
        private set
    var onReady: (() -> Unit)? = null

    init {
        chart.listener = object : AwakeKlineView.Listener {
            override fun onViewportChanged() { requestData() }

            override fun onAwayFromNowChanged(away: Boolean) {
                backToNow?.visibility = if (away) View.VISIBLE else View.GONE
            }
        }
        backToNow?.setOnClickListener { chart.backToNow() }
        backToNow?.visibility = View.GONE
        // Viewports are reset before settings apply, because applySettings requests data from the
        // viewport windows.
        chart.resetViewports(nowMillis())
        applySettings(settings)
    }

    fun resume() {
        resumed = true
        chart.setAnimationsAllowed(true)
        controller.start { session ->
            userId = session?.userId ?: NO_USER
            // Applying settings also sets the range and requests data; every level is then pushed
            // so the chart reflects the controller's current series.
            applySettings(store.load(userId))
            AwakeKlineLevel.entries.forEach(::pushLevel)
            onReady?.invoke()
        }
        // Dropping pending ticks first keeps a repeated resume from running two tick chains.
        main.removeCallbacks(tick)
        tick.run()
    }

    fun pause() {
        resumed = false
        main.removeCallbacks(tick)
        controller.stop()
        chart.setAnimationsAllowed(false)
    }

    fun destroy() {
        pause()
        controller.destroy()
    }

    fun loadScroll(): Int = store.loadScroll(userId)

    fun saveScroll(y: Int) {
        store.saveScroll(userId, y)
    }

    fun updateSettings(next: DataChartSettings) {
        store.save(userId, next)
        applySettings(next)
    }

    private fun applySettings(next: DataChartSettings) {
        settings = next
        chart.setLevels(next.orderedLevels)
        applyRange(nowMillis())
        requestData()
    }

    private fun applyRange(now: Long) {
        val (from, to) = DataChartPolicy.rangeBounds(now, zone, settings.before, settings.after, settings.unit)
        chart.setRange(from, to)
    }

    private fun requestData() {
        val now = nowMillis()
        val (from, to) = DataChartPolicy.rangeBounds(now, zone, settings.before, settings.after, settings.unit)
        controller.request(chart.viewports.windows(settings.orderedLevels), from, to)
    }

    private fun pushLevel(level: AwakeKlineLevel) {
        chart.setSeries(level, controller.points(level), controller.downsampled(level), controller.isLoading(level))
    }

    private val tick: Runnable = object : Runnable {
        override fun run() {
            // Ends the chain if a tick runs after pause.
            if (!resumed) return
            val now = nowMillis()
            val clock = if (userId == NO_USER) null
            else AwakeFlame2DataBridge.confirmedLocationClock(activity.applicationContext, userId)
            applyZone(DataChartPolicy.labelZone(clock?.timeZoneId))
            chart.setTimeBasis(zone, DataChartPolicy.parseTimeDifferenceSeconds(clock?.timeDifferenceText))
            applyRange(now)
            chart.setNow(now)
            onClock(clock?.let { "真太阳 ${it.trueSolarTimeText}｜时差${it.timeDifferenceText}" } ?: "真太阳 --:--:--")
            // Aligns to the next whole system-clock second, e.g. at 12,345 ms it waits 655 ms.
            main.postDelayed(this, 1000L - System.currentTimeMillis() % 1000L)
        }
    }

    private fun applyZone(next: ZoneId) {
        // An unchanged zone skips the request, so the tick refetches only on zone changes.
        if (next == zone) return
        zone = next
        requestData()
    }

    companion object {
        const val NO_USER = "_"

        /**
         * The true-solar clock's current instant, or the system clock if it
         * has none yet.
         */
        fun nowMillis(): Long =
            ThreeEndLocationTrueSolarClock.now()?.toEpochMilli() ?: System.currentTimeMillis()
    }
}
