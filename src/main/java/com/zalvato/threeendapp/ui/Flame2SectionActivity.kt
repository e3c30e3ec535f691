/*
 * Shows a calendar data page: onCreate builds the views, theme and bottom navigation, then starts
 * a background load at once while the calendar shell waits until after the first frame. renderData
 * sends each load to one worker thread, which first posts any cached data and then the full data
 * back to the UI thread. A generation counter drops results from older requests or a destroyed
 * page, and pending holds a bind until the shell exists. After that the period tables are built
 * one per frame, and every stage is logged as milliseconds since createdAt.
 */
package com.zalvato.threeendapp.ui

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.TextView
import com.zalvato.threeendapp.R
import com.zalvato.threeendapp.ui.navigation.ThreeEndNavigation
import com.zalvato.threeendapp.ui.navigation.ThreeEndTopPage
import com.zalvato.threeendapp.ui.tip.ThreeEndTipHeart
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class Flame2SectionActivity : Activity() {

    private lateinit var title: TextView
    private lateinit var subtitle: TextView
    lateinit var content: TextView
    lateinit var action: Button
    lateinit var calendarRoot: View

    /**
     * Created lazily by ensureCalendar, so it stays null until the first frame has run.
     */
    private var calendar: DataCalendarRenderer? = null

    /** setContentView 之前记下的基准（用于各阶段耗时打点）。 */
    private var createdAt = 0L

    /**
     * A single thread runs load tasks one at a time in submit order, so a newer request never
     * overtakes an older one.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * 代际号：每条后台任务捕获自己的 generation，回主线程后若不等于当前代际即丢弃，
     * 避免旧结果覆盖新结果或写入已销毁的页面。
     */
    var generation = 0

    var destroyed = false

    /** 首帧静态外壳是否绘制完毕；未绘制前结果先暂存于 [pending]。 */
    private var shellDrawn = false
    /**
     * Holds one deferred bind; a later bind replaces an earlier one that has not yet run.
     */
    private var pending: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // 耗时打点基准先于 super 记下。
        createdAt = SystemClock.elapsedRealtime()
        super.onCreate(savedInstanceState)

        ThreeEndTipHeart.install(this)
        setContentView(R.layout.activity_flame2_section)
        title = findViewById(R.id.tvFlame2SectionTitle)
        subtitle = findViewById(R.id.tvFlame2SectionSubtitle)
        content = findViewById(R.id.tvFlame2SectionContent)
        action = findViewById(R.id.btnFlame2SectionAction)
        calendarRoot = findViewById(R.id.includeDataCalendar)
        applyTheme()
        applyCompactSides()
        ThreeEndNavigation.attach(
            findViewById<ViewGroup>(R.id.threeEndBottomNavHost),
            this,
            ThreeEndTopPage.SLOT,
        )
        // Each click starts a new request, which turns any earlier in-flight results into stale
        // generations.
        action.setOnClickListener { renderData() }

        mark("enter.contentView")
        // 首帧后再构建日历静态外壳，避免 inflate 堵住首帧。
        afterFirstFrame {
            mark("static.firstFrame")
            ensureCalendar()
            mark("static.built")
            shellDrawn = true
            // pending is cleared before the call, so a bind made during it is not run twice.
            pending?.let { pending = null; it() }
            buildTablesFrameByFrame()
        }
        // Runs before the shell exists, so its results normally wait in pending until the first
        // frame.
        renderData()
    }

    /**
     * Both the shell step and the bind paths go through here, so whichever runs first creates the
     * renderer and the rest reuse it.
     */
    internal fun ensureCalendar(): DataCalendarRenderer =
        calendar ?: DataCalendarPresenter.bindStatic(this, calendarRoot).also { calendar = it }

    private fun bindWhenShellDrawn(bind: () -> Unit) {
        // If the cached bind and then the full bind both arrive before the shell, only the full
        // bind survives.
        if (shellDrawn) bind() else pending = bind
    }

    /** 逐帧构建周期表：每帧建一张，全部建完后再等一帧打点。 */
    private fun buildTablesFrameByFrame() {
        afterFirstFrame {
            // With no renderer the chain stops and no further frames are scheduled.
            val renderer = calendar ?: return@afterFirstFrame
            val done = renderer.buildNextTable()
            mark("static.${renderer.lastBuildTimings}")
            // Each recursive call registers a new pre-draw listener, so one table is built per
            // drawn frame until buildNextTable returns true.
            if (done) afterFirstFrame { mark("static.tablesFrame") } else buildTablesFrameByFrame()
        }
    }

    /** 阶段打点：输出距 createdAt 的耗时（logcat 标签 C483SlotPage）。 */
    fun mark(stage: String) {
        Log.i(TIMING_TAG, "$stage +${SystemClock.elapsedRealtime() - createdAt}ms")
    }

    /**
     * Runs block once after the next pre-draw, not only the very first, which is how the table
     * loop waits between frames.
     */
    private fun afterFirstFrame(block: () -> Unit) {
        val decor = window.decorView
        // 预绘制时移除监听，再 post 到下一条消息执行。
        decor.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                if (decor.viewTreeObserver.isAlive) decor.viewTreeObserver.removeOnPreDrawListener(this)
                // Posting lets the current draw finish before block runs, and block is skipped
                // once the page is destroyed.
                decor.post { if (!destroyed) block() }
                // Returning true lets the pending draw go ahead.
                return true
            }
        })
    }

    private fun renderData() {
        title.text = "时段"
        subtitle.text = "日历 · 大运 / 流年 / 流月 / 日 / 时 / 刻 / 分"
        content.text = "正在读取本地数据……"
        action.text = "刷新数据"
        action.isEnabled = false

        // Captured by the task, so generations 1 and 2 are discarded once a click raises the value
        // to 3.
        generation++
        val requestedGeneration = generation
        try {
            worker.execute {
                val taskStart = SystemClock.elapsedRealtime()
                Log.i(TIMING_TAG, "worker.start +${taskStart - createdAt}ms")
                // A failed cache read is treated the same as having no cache.
                val cached = runCatching {
                    DataCalendarPresenter.loadCached(applicationContext)
                }.getOrNull()
                if (cached != null) {
                    Log.i(TIMING_TAG, "cached ${SystemClock.elapsedRealtime() - taskStart}ms")
                    runOnUiThread {
                        if (!destroyed && requestedGeneration == generation) {
                            bindWhenShellDrawn {
                                // Checked again because the bind may run much later from pending,
                                // after a newer request or onDestroy.
                                if (destroyed || requestedGeneration != generation) return@bindWhenShellDrawn
                                val bindAt = SystemClock.elapsedRealtime()
                                content.text = DataCalendarPresenter.bindPrepared(this, calendarRoot, cached, ensureCalendar())
                                Log.i(TIMING_TAG, "cached.bind ${SystemClock.elapsedRealtime() - bindAt}ms")
                                mark("cached.shown")
                            }
                        }
                    }
                }

                // The full load always runs, even after cached data was shown, and its result
                // replaces the cached text.
                val result = runCatching { DataCalendarPresenter.load(applicationContext) }
                Log.i(TIMING_TAG, "full ${SystemClock.elapsedRealtime() - taskStart}ms ok=${result.isSuccess}")
                runOnUiThread {
                    if (destroyed || requestedGeneration != generation) return@runOnUiThread
                    bindWhenShellDrawn {
                        if (destroyed || requestedGeneration != generation) return@bindWhenShellDrawn
                        // Only the full result re-enables the button; the cached bind leaves it
                        // disabled.
                        action.isEnabled = true
                        val bindAt = SystemClock.elapsedRealtime()
                        content.text = result
                            .getOrNull()
                            ?.let { DataCalendarPresenter.bindPrepared(this, calendarRoot, it, ensureCalendar()) }
                            ?: "本地数据读取失败，请稍后重试。"
                        Log.i(TIMING_TAG, "full.bind ${SystemClock.elapsedRealtime() - bindAt}ms")
                        mark("full.shown")
                    }
                }
            }
        } catch (e: RuntimeException) {
            action.isEnabled = true
            content.text = "本地数据读取失败，请稍后重试。"
        }
    }

    override fun onDestroy() {
        destroyed = true
        // Bumping the generation here makes any posts still queued drop their results.
        generation++
        worker.shutdownNow()
        super.onDestroy()
    }

    private fun applyTheme() {
        window.statusBarColor = Color.rgb(8, 15, 28)
        window.navigationBarColor = Color.rgb(5, 10, 19)
        findViewById<View>(R.id.flame2SectionRoot).background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(Color.rgb(13, 28, 52), Color.rgb(8, 20, 39), Color.rgb(7, 17, 33)),
        )
        listOf(R.id.layoutFlame2SectionHero, R.id.layoutFlame2SectionBody).forEach { id ->
            findViewById<View>(id).background = GradientDrawable().apply {
                setColor(Color.rgb(10, 24, 43))
                cornerRadius = dp(18).toFloat()
                setStroke(dp(1), Color.rgb(42, 67, 96))
            }
        }
    }

    /**
     * Rounds to the nearest pixel, for example at density 2.75, dp(18) gives 18×2.75+0.5=50.0, so
     * 50, and dp(1) gives 3.25, so 3.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    private fun applyCompactSides() {
        // A null side leaves the margins and padding from the layout unchanged.
        val side = DataCalendarLayoutPolicy.compactSideDp(resources.configuration.smallestScreenWidthDp) ?: return
        listOf(R.id.layoutFlame2SectionHero, R.id.layoutFlame2SectionBody).forEach { id ->
            findViewById<View>(id).apply {
                (layoutParams as? ViewGroup.MarginLayoutParams)?.let { margins ->
                    margins.marginStart = dp(side)
                    margins.marginEnd = dp(side)
                    // Assigning layoutParams back requests a new layout so the changed margins
                    // take effect.
                    layoutParams = margins
                }
                // Only the start and end padding are changed; top and bottom keep their layout
                // values.
                setPaddingRelative(dp(side), paddingTop, dp(side), paddingBottom)
            }
        }
    }

    private companion object {
        const val TIMING_TAG = "C483SlotPage"
    }
}
