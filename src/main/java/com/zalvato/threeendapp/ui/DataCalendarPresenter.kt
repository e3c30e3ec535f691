/*
 * Turns a data snapshot, plus any timeline series or data package found in local storage, into one
 * PreparedData, then has DataCalendarRenderer draw it on a calendar view. The calendar has two
 * phases: bindStatic draws an empty skeleton for the first frame, and bindPrepared redraws it with
 * loaded data and returns the summary text. load reads the session and data stores, so it belongs
 * on a background thread, while bindPrepared belongs on the main thread. show combines these steps
 * in a dialog, using a single worker thread and a generation counter so that a stale read never
 * writes into the dialog.
 */
package com.zalvato.threeendapp.ui

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.zalvato.threeendapp.R
import com.zalvato.threeendapp.core.ThreeEndDataPackageLane
import com.zalvato.threeendapp.core.ThreeEndDataPackageStore
import com.zalvato.threeendapp.core.ThreeEndFlame2TimelineSeriesStore
import com.zalvato.threeendapp.core.ThreeEndSessionStore
import com.zalvato.threeendapp.core.isExpired
import com.zalvato.threeendapp.ui.flame2.AwakeFlame2DataBridge

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * 日历数据装配器。
 *
 * 把 (context, snapshot/series/package) 归一为 [PreparedData]，再交给 [DataCalendarRenderer] 渲染：
 *   · [load] / [bindPrepared]：读取数据并用其重绘日历；
 *   · [bindStatic]：首帧构建视图并渲染空骨架；
 *   · [show]：独立的"数据 · 日历"浮层，数据在后台线程读取。
 */
internal object DataCalendarPresenter {

    /** 日历装配与渲染耗时日志的统一标签。 */
    const val TIMING_TAG = "C483SlotPage"

    /**
     * 即将交给 renderer 渲染的全套数据。
     * snapshot 是数据来源，其他字段由 snapshot 及 series/数据包衍生得到。
     */
    data class PreparedData(
        val snapshot: AwakeFlame2DataBridge.Flame2Snapshot,
        val serverTime: String?,
        val validUntil: String?,
        /** 主包/series 都缺失时给出当前北京时间作为基准。 */
        val previewTime: String?,
        val packageAvailable: Boolean,
        val todayDate: LocalDate? = null,
        val flowMonthBranch: Char? = null,
        val flowYearPillar: String? = null,
    )

    /**
     * 同步装配，会读取本地会话与数据存储，应在后台线程调用。
     *
     * @param context 可来自 Activity 或 ApplicationContext；读取时统一使用 ApplicationContext。
     */
    internal fun load(context: Context): PreparedData {
        /**
         * The bridge read and the store reads are timed separately; for example, a 40 ms bridge
         * read with a 55 ms total logs 15 ms for the stores.
         */
        val loadStart = SystemClock.elapsedRealtime()
        val appContext = context.applicationContext
        val snapshot = AwakeFlame2DataBridge.read(appContext)
        val bridgeReadMs = SystemClock.elapsedRealtime() - loadStart
        /**
         * loadWith takes its own applicationContext, so it makes no difference which kind of
         * context is passed here.
         */
        val prepared = loadWith(context, snapshot)
        val totalMs = SystemClock.elapsedRealtime() - loadStart
        Log.i(TIMING_TAG, "full.bridgeRead ${bridgeReadMs}ms full.stores ${totalMs - bridgeReadMs}ms ready=${snapshot.ready}")
        return prepared
    }

    /**
     * 只读取桥接层缓存的快照，不读会话与数据包存储。
     * 未命中时返回 null。
     */
    internal fun loadCached(context: Context): PreparedData? {
        val start = SystemClock.elapsedRealtime()
        val snapshot = AwakeFlame2DataBridge.readCached(context.applicationContext)
        val readMs = SystemClock.elapsedRealtime() - start
        Log.i(TIMING_TAG, "cached.readCached ${readMs}ms hit=${snapshot != null}")
        // On a cache miss the caller gets null and has to fall back to the full load.
        if (snapshot == null) return null
        // Series and package are never read on the cached path, so serverTime and validUntil stay
        // null and previewTime is always set. packageAvailable simply copies snapshot.ready, so
        // the summary from bindPrepared depends only on whether the snapshot is ready.
        return PreparedData(
            snapshot = snapshot,
            serverTime = null,
            validUntil = null,
            previewTime = currentBeijingTime(),
            packageAvailable = snapshot.ready,
            todayDate = todayOf(snapshot),
            flowMonthBranch = flowMonthOf(snapshot),
            flowYearPillar = flowYearOf(snapshot),
        )
    }

    /**
     * The true-solar text is passed only when the snapshot is ready; otherwise the policy receives
     * null together with the current Shanghai wall-clock time.
     */
    private fun todayOf(snapshot: AwakeFlame2DataBridge.Flame2Snapshot): LocalDate? = DataCalendarLayoutPolicy.todayFromTrueSolar(
        snapshot.trueSolarDateTimeText.takeIf { snapshot.ready },
        LocalDateTime.now(ZoneId.of("Asia/Shanghai")),
    )

    /**
     * Flow month and flow year are given the same four inputs: the ready flag, the group-ready
     * flag, the dynamic group's pillars and the timeline pillars.
     */
    private fun flowMonthOf(snapshot: AwakeFlame2DataBridge.Flame2Snapshot): Char? = DataCalendarLayoutPolicy.flowMonthBranch(
        snapshot.ready,
        snapshot.ganzhiGroupsReady,
        snapshot.dynamicGanzhiGroup.pillars,
        snapshot.pillars,
    )

    private fun flowYearOf(snapshot: AwakeFlame2DataBridge.Flame2Snapshot): String? = DataCalendarLayoutPolicy.flowYearPillar(
        snapshot.ready,
        snapshot.ganzhiGroupsReady,
        snapshot.dynamicGanzhiGroup.pillars,
        snapshot.pillars,
    )

    private fun loadWith(
        context: Context,
        snapshot: AwakeFlame2DataBridge.Flame2Snapshot,
    ): PreparedData {
        val appContext = context.applicationContext
        val sessions = ThreeEndSessionStore(appContext)
        // An expired session counts as no session, so userId falls back to the last known user. A
        // blank userId skips both store reads.
        val session = sessions.load()?.takeUnless { it.isExpired() }
        val userId = session?.userId ?: sessions.lastUserId()

        // 优先读 series，仅在 series 缺失时再回退数据包。
        val series = userId.takeIf { it.isNotBlank() }
            ?.let { ThreeEndFlame2TimelineSeriesStore(appContext).loadValidManifestSnapshot(it) }
        // Because the package store is read only when no valid series is found, at most one of
        // series and pkg is ever non-null.
        val pkg = if (series == null) {
            userId.takeIf { it.isNotBlank() }?.let {
                ThreeEndDataPackageStore(appContext, ThreeEndDataPackageLane.FLAME2).loadValidAuthoritative(it)
            }
        } else null
        // previewTime is set only when neither source exists, which gives the renderer a base time
        // of its own.
        val previewTime = if (series == null && pkg == null) currentBeijingTime() else null

        // 记录流月取值摘要，便于对照设备日志。
        val flowMonth = flowMonthOf(snapshot)
        // getOrNull(1) logs the timeline's second pillar, or an empty string when fewer than two
        // pillars exist.
        Log.i(
            TIMING_TAG,
            "flowMonth ready=${snapshot.ready} groups=${snapshot.ganzhiGroupsReady} " +
                "timelineMonth=${snapshot.pillars.getOrNull(1).orEmpty()} branch=${flowMonth ?: '-'}",
        )
        // Each derived field has exactly one source: series values when a series exists, otherwise
        // package values, otherwise null. packageAvailable is true when either source was found.
        return PreparedData(
            snapshot = snapshot,
            serverTime = series?.estimatedServerNow?.toString() ?: pkg?.serverTime,
            validUntil = series?.manifest?.validUntil?.toString() ?: pkg?.validUntil,
            previewTime = previewTime,
            packageAvailable = series != null || pkg != null,
            todayDate = todayOf(snapshot),
            flowMonthBranch = flowMonth,
            flowYearPillar = flowYearOf(snapshot),
        )
    }

    /**
     * 绑定日历（首帧同步）：构建视图并渲染空骨架帧，数据稍后由 [bindPrepared] 回填。
     */
    internal fun bindStatic(
        context: Context, root: View,
    ): DataCalendarRenderer {
        // buildTop is called here, while bindPrepared calls build() when no renderer is handed in.
        // The renderer returned here is the one to pass to bindPrepared so the views are not built
        // a second time.
        val r = DataCalendarRenderer(context, root).buildTop()
        Log.i(TIMING_TAG, "build.${r.lastBuildTimings}")
        // 渲染空骨架，首帧就能看到日历框
        r.render(
            serverTime = null, validUntil = null, previewTime = currentBeijingTime(),
            userValues = emptyList(), dynamicValues = emptyList(),
            todayDate = DataCalendarLayoutPolicy.todayFromTrueSolar(
                null,
                LocalDateTime.now(ZoneId.of("Asia/Shanghai")),
            ),
        )
        // The caller keeps this renderer and passes it to bindPrepared once the data has been
        // loaded.
        return r
    }

    /**
     * 绑定日历（回填）：在主线程用装好的数据重绘日历，返回顶部摘要文本。
     * 可选传入首帧创建的 [renderer]，避免为补数据再构建一套日历视图。
     */
    internal fun bindPrepared(
        context: Context, root: View, prepared: PreparedData,
        renderer: DataCalendarRenderer? = null,
    ): String {
        val snapshot = prepared.snapshot
        // With no renderer passed in, a full build() runs on root before rendering.
        val r = renderer ?: DataCalendarRenderer(context, root).build()
        r.render(
            serverTime = prepared.serverTime,
            validUntil = prepared.validUntil,
            previewTime = prepared.previewTime,
            // The user row shows the user's group; the dynamic row the frame entry's pillars, else
            // the timeline's own.
            userValues = snapshot.userGanzhiGroup.pillars,
            dynamicValues = snapshot.dynamicGanzhiGroup.pillars.ifEmpty { snapshot.pillars },
            standardTimeText = snapshot.standardTimeText,
            trueSolarTimeText = snapshot.trueSolarDateTimeText,
            locationText = snapshot.locationText,
            todayDate = prepared.todayDate,
            currentFlowMonthBranch = prepared.flowMonthBranch,
            currentFlowYearPillar = prepared.flowYearPillar,
        )
        Log.i(TIMING_TAG, "bind.render ${r.lastRenderTimings}")
        // Non-blank parts are joined with " · ": for example, source "A", an empty validity and
        // state "C" produce "A · C".
        return if (snapshot.ready && prepared.packageAvailable) {
            listOf(
                snapshot.dataSourceText,
                snapshot.dataValidityText,
                snapshot.dataStateText,
            ).filter { it.isNotBlank() }.joinToString(" · ")
        } else {
            // When the snapshot is not ready or no package is available, the snapshot's status
            // text is shown, or the fixed waiting message if that text is blank.
            snapshot.statusText.ifBlank { "等待有效72小时数据包；日历不自行伪造动态值。" }
        }
    }

    /**
     * 当前北京时间的 ISO_OFFSET_DATE_TIME 文本。
     */
    private fun currentBeijingTime(): String =
        OffsetDateTime.now(ZoneId.of("Asia/Shanghai")).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

    /**
     * 打开"数据 · 日历"浮层：顶部摘要文本 + 可滚动的日历视图。
     * 数据在后台线程通过 [load] 装好，再回到主线程由 [bindPrepared] 绑定。
     */
    @JvmStatic
    fun show(activity: Activity) {
        // The layout is inflated without a parent and then wrapped in the ScrollView that is built
        // below.
        val calendarRoot = activity.layoutInflater.inflate(R.layout.view_data_calendar, null, false)
        val content = TextView(activity).apply {
            text = "正在读取本地数据……"
            setTextColor(Color.rgb(216, 227, 240))
            textSize = 13f
            setLineSpacing(0f, 1.15f)
            setPadding(activity.dp(14), activity.dp(10), activity.dp(14), activity.dp(10))
        }
        val scroll = ScrollView(activity).apply {
            isFillViewport = true
            setBackgroundColor(Color.rgb(8, 20, 39))
            addView(calendarRoot)
        }
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(
                content,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            // The scroll area gets a fixed height of 520 dp and does not resize to fit its
            // content.
            addView(scroll, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                activity.dp(520),
            ))
        }
        val dialog = Flame2DialogStyle.builder(activity)
            .setTitle("数据 · 日历")
            .setView(root)
            .setPositiveButton("关闭", null)
            .create()
        // Each call creates its own worker, which is stopped either when the dialog is dismissed
        // or after its single task has run.
        val worker = Executors.newSingleThreadExecutor()
        // 代次保护：关闭弹窗或重复打开时，旧读取不得覆盖当前浮层内容。
        val generation = AtomicInteger(1)
        dialog.setOnDismissListener {
            // Bumping the generation on dismiss makes any result still in flight fail the token
            // check.
            generation.incrementAndGet()
            worker.shutdownNow()
        }
        Flame2DialogStyle.showStyled(dialog)
        // The token is captured after the dialog is shown, so a dismissal at any later point
        // invalidates it.
        val token = generation.get()
        try {
            worker.execute {
                // runCatching catches any exception thrown by load, and the UI then shows the
                // failure text instead of crashing the worker.
                val result = runCatching { load(activity.applicationContext) }
                activity.runOnUiThread {
                    // 代次保护：关闭弹窗或重复打开时，旧读取不得覆盖当前浮层内容。
                    if (generation.get() != token || !dialog.isShowing || activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                    val text = result
                        .map { prepared -> bindPrepared(activity, calendarRoot, prepared) }
                        .getOrDefault("本地数据读取失败，请稍后重试。")
                    content.text = text
                }
                // shutdown lets the current task finish and then lets the worker thread end; the
                // UI update has already been posted by this point.
                worker.shutdown()
            }
        } catch (e: RuntimeException) {
            // 弹窗已关闭导致线程池拒绝任务等情况
            if (dialog.isShowing) {
                // Failure text is written only while the dialog is still visible.
                content.text = "本地数据读取失败，请稍后重试。"
            }
        }
    }

    /**
     * The value is rounded to the nearest pixel: at density 2.625, 14 dp gives 36.75 + 0.5 =
     * 37.25, which becomes 37.
     */
    private fun Context.dp(value: Int): Int =
        (value * resources.displayMetrics.density + 0.5f).toInt()
}
