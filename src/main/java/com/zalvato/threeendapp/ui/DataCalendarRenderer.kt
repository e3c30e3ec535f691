/*
 * Builds a fixed grid of generated views inside host views that are looked up by ID, then fills
 * those views with server-provided ganzhi strings and local calendar data. buildTop creates the
 * summary rows, the big-run, year and month bands and the 42-cell month calendar in one pass.
 * buildNextTable adds one of the three static sixty-cycle tables per call, so a caller can spread
 * that work across frames; build runs both steps to completion. render and clear call ensureBuilt
 * first, so calling either before any build triggers a full build. The per-section cell lists hold
 * references to the created views, and render pairs list index with value index. The remembered
 * hour, ke and fen values let a table built after render still show its highlight.
 */
package com.zalvato.threeendapp.ui

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ReplacementSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import com.zalvato.threeendapp.R
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.ceil

/**
 * 将数据页的静态结构填入 XML 母壳。
 *
 * 本文件不负责从排盘算法计算数据；它只把静态六十甲子和服务端返回的动态字符串投影到母壳中。
 */
internal class DataCalendarRenderer(private val context: Context, private val root: View) {
    /**
     * Uses the window's decor view as the root, so every ID lookup searches the whole activity
     * window.
     */
    constructor(activity: Activity) : this(activity, activity.window.decorView)

    /**
     * These containers are assigned in bindContainers; reading any of them before buildTop has run
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var userGanzhiBand: LinearLayout
    private lateinit var dynamicGanzhiBand: LinearLayout
    private lateinit var bigRunBand: LinearLayout
    private lateinit var yearBand: LinearLayout
    private lateinit var monthBand: LinearLayout
    private lateinit var dayGrid: GridLayout
    private lateinit var hourGrid: GridLayout
    private lateinit var keGrid: GridLayout
    private lateinit var fenGrid: GridLayout
    /**
     * The meta line is fetched without requireView, so the layout may omit it and every use goes
     * through a null check. daySummary is created by buildDayCalendar and reset to null when the
     * containers are cleared.
     */
    private var calendarMeta: TextView? = null
    private var daySummary: TextView? = null

    /**
     * Each list mirrors, in insertion order, the cells added to its container. clearContainerViews
     * empties the lists together with their views so that the indexes stay aligned.
     */
    private val userGanzhiCells = mutableListOf<GanzhiSummaryCell>()
    private val dynamicGanzhiCells = mutableListOf<GanzhiSummaryCell>()
    private val bigRunCells = mutableListOf<TripleCell>()
    private val yearCells = mutableListOf<TripleCell>()
    private val monthCells = mutableListOf<TripleCell>()
    private val dayCells = mutableListOf<DayCell>()
    private val hourCells = mutableListOf<SingleCell>()
    private val keCells = mutableListOf<SingleCell>()
    private val fenCells = mutableListOf<SingleCell>()

    /**
     * Becomes true only at the end of buildTop; ensureBuilt reads it to decide whether a full
     * build is still needed.
     */
    private var built = false
    /**
     * Runs from 0 up to TABLE_COUNT and selects which table buildNextTable creates next: 0 for the
     * hour table, 1 for the ke table, anything else for the fen table.
     */
    private var tablesBuilt = 0
    /**
     * These hold the latest current values for the hour, ke and fen tables. When a table is
     * created after render, buildNextTable reapplies the highlight from here.
     */
    private var lastHour = ""
    private var lastKe = ""
    private var lastFen = ""
    /**
     * Holds elapsed milliseconds from SystemClock for the last build step, such as "top 12" or
     * "table2 5". Only this class writes it.
     */
    var lastBuildTimings = ""
        private set
    var lastRenderTimings = ""
        private set

    val tablesComplete: Boolean
        get() = tablesBuilt >= TABLE_COUNT

    /**
     * After buildTop, the loop keeps calling buildNextTable until it reports completion, which is
     * TABLE_COUNT iterations; the loop body is intentionally empty.
     */
    fun build(): DataCalendarRenderer {
        buildTop()
        while (!buildNextTable()) Unit
        return this
    }

    /**
     * Calling this again rebinds and empties every container and resets the table counter. The
     * three tables therefore have to be built again afterwards.
     */
    fun buildTop(): DataCalendarRenderer {
        val start = SystemClock.elapsedRealtime()
        bindContainers()
        clearContainerViews()
        applySectionTheme()
        tablesBuilt = 0

        USER_GANZHI_LABELS.forEach { label ->
            userGanzhiCells += addGanzhiSummaryCell(userGanzhiBand, label)
        }
        DYNAMIC_GANZHI_LABELS.forEach { label ->
            dynamicGanzhiCells += addGanzhiSummaryCell(dynamicGanzhiBand, label)
        }
        // These counts are fixed. render treats year cell 1 as the current year and looks up the
        // current month cell by its branch position, so the counts must match those lookups.
        repeat(7) { bigRunCells += addTripleCell(bigRunBand) }
        repeat(12) { yearCells += addTripleCell(yearBand) }
        repeat(12) { monthCells += addTripleCell(monthBand) }
        buildDayCalendar()

        built = true
        // Puts every section into its waiting state. At this point the table lists are still
        // empty, so their highlight calls do nothing.
        clearRenderedValues()
        lastBuildTimings = "top ${SystemClock.elapsedRealtime() - start}"
        return this
    }

    /**
     * Returns true once every table exists, and returns it immediately without work when called
     * again. If nothing has been built yet, ensureBuilt runs the full build, so this call also
     * returns true straight away.
     */
    fun buildNextTable(): Boolean {
        ensureBuilt()
        if (tablesBuilt >= TABLE_COUNT) return true
        val start = SystemClock.elapsedRealtime()
        when (tablesBuilt) {
            0 -> {
                buildHourTable()
                // Applies the value remembered from an earlier render, because a table can be
                // created after data has already arrived.
                highlightCurrent(hourCells, lastHour)
            }
            1 -> {
                buildKeFenTable(keGrid, KE_HEADERS, keCells)
                highlightCurrent(keCells, lastKe)
            }
            else -> {
                buildKeFenTable(fenGrid, FEN_HEADERS, fenCells)
                highlightCurrent(fenCells, lastFen)
            }
        }
        tablesBuilt += 1
        lastBuildTimings = "table$tablesBuilt ${SystemClock.elapsedRealtime() - start}"
        return tablesBuilt >= TABLE_COUNT
    }

    /**
     * Expects six values per group; normalizedSix turns anything outside the sixty-cycle set into
     * an empty string. Dynamic index 0 feeds the year band, 1 the month band, 2 the day calendar
     * and 3, 4 and 5 the hour, ke and fen tables. User index 4 feeds the first big-run cell.
     */
    fun render(
        serverTime: String?,
        validUntil: String?,
        previewTime: String? = null,
        userValues: List<String>,
        dynamicValues: List<String>,
        standardTimeText: String = "",
        trueSolarTimeText: String = "",
        locationText: String = "",
        todayDate: LocalDate? = null,
        currentFlowMonthBranch: Char? = null,
        currentFlowYearPillar: String? = null,
    ) {
        ensureBuilt()
        val renderStart = SystemClock.elapsedRealtime()
        // Blank or unparsable time strings become null here rather than throwing.
        val serverInstant = parseOffsetTime(serverTime)
        val expiryInstant = parseOffsetTime(validUntil)
        // 服务端时间缺失时才回退到预览时间。
        val calendarInstant = serverInstant ?: parseOffsetTime(previewTime)
        // An explicit todayDate wins over the instant. The instant's date is taken in its own
        // offset. If both are null, the year and month bands stay cleared and the day calendar
        // shows its waiting state.
        val anchorDate = todayDate ?: calendarInstant?.toLocalDate()
        val normalizedUser = normalizedSix(userValues)
        val normalizedDynamic = normalizedSix(dynamicValues)

        renderGanzhiSummary(userGanzhiCells, normalizedUser, "")
        renderGanzhiSummary(dynamicGanzhiCells, normalizedDynamic, "")
        val summaryTime = SystemClock.elapsedRealtime()

        // All three bands are cleared first, so a render with less data leaves no stale text or
        // highlight from the previous one.
        clearTripleCells(bigRunCells)
        clearTripleCells(yearCells)
        clearTripleCells(monthCells)
        // Only the first big-run cell receives a value. renderTriple marks it current whenever
        // that value is non-blank.
        renderTriple(bigRunCells.firstOrNull(), "", "", normalizedUser.getOrNull(4).orEmpty())
        if (anchorDate != null) {
            // Starting one year before the flow year puts the current year at index 1. If flowYear
            // returns N, the twelve cells show N-1 through N+10.
            val startYear = DataCalendarLayoutPolicy.flowYear(anchorDate, currentFlowYearPillar) - 1
            yearCells.forEachIndexed { index, cell ->
                val isCurrent = index == 1
                renderTriple(
                    cell,
                    (startYear + index).toString(),
                    "",
                    if (isCurrent) normalizedDynamic.getOrNull(0).orEmpty() else "",
                    isCurrent,
                )
            }

            // The branch is the second character of the month pillar. getOrNull(1) yields null for
            // shorter strings, which falls through to the caller's branch. A branch that indexOf
            // cannot find gives -1, and -1 matches no cell.
            val currentMonthGanzhi = normalizedDynamic.getOrNull(1).orEmpty()
            // 优先取服务端当前月柱的地支，缺失时用调用方给出的流月地支。
            val currentFlowMonth = (currentMonthGanzhi.getOrNull(1) ?: currentFlowMonthBranch)
                ?.let { FLOW_MONTH_BRANCHES.indexOf(it) } ?: -1
            monthCells.forEachIndexed { index, cell ->
                val isCurrent = index == currentFlowMonth
                renderTriple(
                    cell,
                    FLOW_MONTH_LABELS[index],
                    FLOW_MONTH_TERMS[index],
                    if (isCurrent) currentMonthGanzhi else "",
                    isCurrent,
                )
            }
            // With an index of -1, getOrNull returns null, so the band is not scrolled.
            monthCells.getOrNull(currentFlowMonth)?.let { scrollMonthsTo(it.container) }
        }
        val bandTime = SystemClock.elapsedRealtime()

        renderMeta(standardTimeText, trueSolarTimeText, locationText)
        // Passes whether a server time was present, which changes the accessibility text of
        // today's cell.
        renderDayCalendar(anchorDate, expiryInstant, normalizedDynamic.getOrNull(2).orEmpty(), serverInstant != null)
        val calendarTime = SystemClock.elapsedRealtime()

        // The values are stored before highlighting, so tables not yet built, whose lists are
        // still empty, pick them up later in buildNextTable.
        lastHour = normalizedDynamic.getOrNull(3).orEmpty()
        lastKe = normalizedDynamic.getOrNull(4).orEmpty()
        lastFen = normalizedDynamic.getOrNull(5).orEmpty()
        highlightCurrent(hourCells, lastHour)
        highlightCurrent(keCells, lastKe)
        highlightCurrent(fenCells, lastFen)
        val tableTime = SystemClock.elapsedRealtime()
        lastRenderTimings = "summary ${summaryTime - renderStart}ms bands ${bandTime - summaryTime}ms day ${calendarTime - bandTime}ms tables ${tableTime - calendarTime}ms(built=$tablesBuilt)"
    }

    /**
     * Returns every section to its waiting state without recreating views, unless nothing has been
     * built yet.
     */
    fun clear() {
        ensureBuilt()
        clearRenderedValues()
    }

    /**
     * Each required container makes requireView throw IllegalStateException with the missing ID.
     * The meta view alone is optional.
     */
    private fun bindContainers() {
        bigRunBand = requireView(R.id.layoutDataBigRunBand)
        yearBand = requireView(R.id.layoutDataYearBand)
        monthBand = requireView(R.id.layoutDataMonthBand)
        dayGrid = requireView(R.id.gridDataDayCalendar)
        hourGrid = requireView(R.id.gridDataHourBand)
        keGrid = requireView(R.id.gridDataKeBand)
        fenGrid = requireView(R.id.gridDataFenBand)
        userGanzhiBand = requireView(R.id.layoutDataUserGanzhiBand)
        dynamicGanzhiBand = requireView(R.id.layoutDataDynamicGanzhiBand)
        calendarMeta = root.findViewById(R.id.tvDataCalendarMeta)
    }

    private fun clearContainerViews() {
        listOf(userGanzhiBand, dynamicGanzhiBand, bigRunBand, yearBand, monthBand).forEach { it.removeAllViews() }
        listOf(dayGrid, hourGrid, keGrid, fenGrid).forEach { it.removeAllViews() }
        userGanzhiCells.clear()
        dynamicGanzhiCells.clear()
        bigRunCells.clear()
        yearCells.clear()
        monthCells.clear()
        dayCells.clear()
        hourCells.clear()
        keCells.clear()
        fenCells.clear()
        daySummary = null
    }

    /**
     * Missing title views are skipped through the safe call, so the layout does not have to
     * provide every title.
     */
    private fun applySectionTheme() {
        val titleIds = listOf(
            R.id.tvDataUserGanzhiTitle,
            R.id.tvDataDynamicGanzhiTitle,
            R.id.tvDataBigRunBandTitle,
            R.id.tvDataYearBandTitle,
            R.id.tvDataMonthBandTitle,
            R.id.tvDataDayBandTitle,
            R.id.tvDataHourBandTitle,
            R.id.tvDataKeBandTitle,
            R.id.tvDataFenBandTitle,
        )
        titleIds.forEach { id ->
            root.findViewById<TextView>(id)?.apply {
                setTextColor(ORANGE)
                background = panel(DEEP_BLUE, BLUE_STROKE, radiusDp = 0f)
            }
        }
        calendarMeta?.apply {
            setTextColor(MUTED_TEXT)
            setBackgroundColor(DEEP_BLUE)
        }
    }

    /**
     * Creates a cell with a fixed 92dp by 46dp size. Once the scroller has a width,
     * applySummaryWidths replaces that width.
     */
    private fun addGanzhiSummaryCell(parent: LinearLayout, label: String): GanzhiSummaryCell {
        val labelView = lineText(
            sizeSp = 10.5f,
            color = MUTED_TEXT,
            style = Typeface.NORMAL,
            heightDp = 17f,
        ).apply {
            text = label
        }
        val valueView = lineText(
            sizeSp = 12.5f,
            color = PRIMARY_TEXT,
            style = Typeface.BOLD,
            heightDp = 24f,
        ).apply {
            text = ""
        }
        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(2f), dp(2f), dp(2f), dp(2f))
            background = cellBackground(false)
            addView(labelView)
            addView(valueView)
        }
        parent.addView(container, LinearLayout.LayoutParams(dp(92f), dp(46f)))
        // Runs once for every added cell; the tag guard inside ensures the listeners are
        // registered only once per scroller.
        fitSummaryRow(parent)
        return GanzhiSummaryCell(container, labelView, valueView, label)
    }

    /**
     * Does anything only when the row's direct parent is a HorizontalScrollView. The tag keyed by
     * R.id.layoutDataGanzhiSummary serves as an already-registered marker. On layout, widths are
     * reapplied only when the scroller's width changed, while the more-hint is refreshed after
     * every layout and every scroll.
     */
    private fun fitSummaryRow(row: LinearLayout) {
        val scroller = row.parent as? HorizontalScrollView ?: return
        if (scroller.getTag(R.id.layoutDataGanzhiSummary) == null) {
            scroller.setTag(R.id.layoutDataGanzhiSummary, true)
            scroller.addOnLayoutChangeListener { _, left, _, right, _, oldLeft, _, oldRight, _ ->
                if (right - left != oldRight - oldLeft) applySummaryWidths(scroller)
                scroller.post { updateMoreHint(scroller) }
            }
            scroller.setOnScrollChangeListener { _, _, _, _, _ -> updateMoreHint(scroller) }
        }
        // Posted because the scroller has no width until its first layout pass.
        scroller.post {
            applySummaryWidths(scroller)
            updateMoreHint(scroller)
        }
    }

    /**
     * Returns early while the width is 0 or less, that is before layout. The cell width comes from
     * the policy, given the scroller width minus 14dp and a 64dp minimum. Layout params are
     * reassigned only when they differ, so unchanged widths cause no new layout request.
     */
    private fun applySummaryWidths(scroller: HorizontalScrollView) {
        if (scroller.width <= 0) return
        val row = scroller.getChildAt(0) as? LinearLayout ?: return
        val width = DataCalendarLayoutPolicy.summaryCellPx(
            scroller.width.toFloat() - dp(14f),
            dp(64f).toFloat(),
        )
        for (index in 0 until row.childCount) {
            val params = row.getChildAt(index).layoutParams
            if (params.width != width) {
                params.width = width
                row.getChildAt(index).layoutParams = params
            }
        }
    }

    /**
     * The hint is searched by tag among the scroller parent's descendants and hidden once the
     * visible right edge reaches within 2dp of the content's end. Example at density 2: scrollX
     * 300 plus width 400 gives 700, which is at least 702 minus 4, so the hint is hidden.
     */
    private fun updateMoreHint(scroller: HorizontalScrollView) {
        val child = scroller.getChildAt(0) ?: return
        val parent = scroller.parent as? ViewGroup ?: return
        val hint = parent.findViewWithTag<View>(MORE_HINT_TAG) ?: return
        val atEnd = scroller.scrollX + scroller.width >= child.width - dp(2f)
        hint.visibility = if (atEnd) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Blank values get a smaller 9.5sp size and empty text, while real values get 13sp and element
     * coloring. Callers here pass an empty group label.
     */
    private fun renderGanzhiSummary(cells: List<GanzhiSummaryCell>, values: List<String>, groupLabel: String) {
        cells.forEachIndexed { index, cell ->
            val value = values.getOrNull(index).orEmpty()
            cell.value.setTextSize(TypedValue.COMPLEX_UNIT_SP, if (value.isBlank()) 9.5f else 13f)
            cell.value.text = if (value.isBlank()) "" else coloredGanzhi(value)
            cell.container.contentDescription = "$groupLabel ${cell.label} ${value.ifBlank { "" }}"
        }
    }

    /**
     * The frame is 52dp wide and fills the band's height, and its content column is 54dp high and
     * centered in it. The returned cell keeps handles to the three text lines.
     */
    private fun addTripleCell(parent: LinearLayout): TripleCell {
        val container = FrameLayout(context).apply {
            background = cellBackground(false)
        }
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(2f), 0, dp(2f), 0)
        }
        val primary = lineText(10.5f, PRIMARY_TEXT, Typeface.NORMAL, 17f)
        val secondary = lineText(10.5f, MUTED_TEXT, Typeface.NORMAL, 17f)
        val tertiary = lineText(12f, PRIMARY_TEXT, Typeface.BOLD, 20f)
        content.addView(primary)
        content.addView(secondary)
        content.addView(tertiary)
        container.addView(content, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            dp(54f),
            Gravity.CENTER,
        ))
        parent.addView(container, LinearLayout.LayoutParams(dp(52f), ViewGroup.LayoutParams.MATCH_PARENT))
        return TripleCell(container, primary, secondary, tertiary)
    }

    /**
     * Each line is one line high with a fixed dp height and ends with an ellipsis, so long text
     * never changes the cell's size.
     */
    private fun lineText(sizeSp: Float, color: Int, style: Int, heightDp: Float): TextView = TextView(context).apply {
        gravity = Gravity.CENTER
        includeFontPadding = false
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
        setTextColor(color)
        setTypeface(Typeface.DEFAULT, style)
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(heightDp))
    }

    /**
     * The grid has seven columns and eight rows. Row 0 holds the summary across all seven columns,
     * row 1 the week headers, and rows 2 to 7 the 42 day cells, which is six weeks and enough for
     * any month's layout.
     */
    private fun buildDayCalendar() {
        dayGrid.columnCount = 7
        dayGrid.rowCount = 8
        val summary = TextView(context).apply {
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            includeFontPadding = false
            isSingleLine = true
            ellipsize = TextUtils.TruncateAt.END
            setPadding(dp(4f), 0, dp(4f), 0)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setTextColor(PRIMARY_TEXT)
            background = null
        }
        dayGrid.addView(summary, spanningGridParams(row = 0, columns = 7, heightDp = 18f))
        daySummary = summary

        WEEK_HEADERS.forEachIndexed { column, label ->
            val header = TextView(context).apply {
                text = label
                gravity = Gravity.CENTER
                includeFontPadding = false
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f)
                setTextColor(PRIMARY_TEXT)
                setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                background = null
            }
            dayGrid.addView(header, gridParams(row = 1, column = column, heightDp = 24f))
        }

        // Index 9 lands in row 9/7+2 = 3 and column 9%7 = 2. The height comes from the policy,
        // using the font scale and the smallest screen width.
        repeat(42) { index ->
            val cell = createDayCell()
            dayCells += cell
            dayGrid.addView(
                cell.container,
                gridParams(
                    row = index / 7 + 2,
                    column = index % 7,
                    heightDp = DataCalendarLayoutPolicy.dayCellHeightDp(
                        context.resources.configuration.fontScale,
                        context.resources.configuration.smallestScreenWidthDp,
                    ),
                ),
            )
        }
    }

    private fun createDayCell(): DayCell {
        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(2f), dp(3f), dp(2f), dp(3f))
            background = cellBackground(false)
        }
        val ganzhi = lineText(12f, MUTED_TEXT, Typeface.BOLD, 18f)
        val day = lineText(14f, PRIMARY_TEXT, Typeface.NORMAL, 22f)
        val lunar = lineText(10.5f, MUTED_TEXT, Typeface.NORMAL, 18f)
        container.addView(ganzhi)
        container.addView(day)
        container.addView(lunar)
        return DayCell(container, ganzhi, day, lunar)
    }

    /**
     * The tag keyed by R.id.gridDataHourBand stores the column count on each grid and marks its
     * listener as registered. The listener recomputes the text size only when the grid's width
     * changes, and the post covers the first layout.
     */
    private fun fitTableText(grid: GridLayout, columns: Int) {
        if (grid.getTag(R.id.gridDataHourBand) == null) {
            grid.setTag(R.id.gridDataHourBand, columns)
            grid.addOnLayoutChangeListener { view, left, _, right, _, oldLeft, _, oldRight, _ ->
                if (right - left != oldRight - oldLeft) applyTableText(view as GridLayout, columns)
            }
        }
        grid.post { applyTableText(grid, columns) }
    }

    /**
     * Each column gets grid width divided by columns. The policy receives that width, a 12sp base
     * size, a lambda that measures the widest ganzhi in bold 12sp, 2dp of padding and a 7sp floor.
     * Only views tagged TABLE_TEXT_TAG are resized, so headers keep their own size;
     * findViewWithTag also matches the view itself, which is the case for single cells.
     */
    private fun applyTableText(grid: GridLayout, columns: Int) {
        if (grid.width <= 0) return

        // 按单元格宽度和最宽干支的实测宽度计算表格字号。
        val baseSize = DataCalendarLayoutPolicy.tableTextPx(
            grid.width.toFloat() / columns,
            sp(12f),
            {
                TextView(context).apply {
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                    setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                }.paint.measureText(WIDEST_GANZHI)
            },
            dp(2f).toFloat(),
            sp(7f),
        )
        for (index in 0 until grid.childCount) {
            grid.getChildAt(index).findViewWithTag<TextView>(TABLE_TEXT_TAG)?.setTextSize(
                TypedValue.COMPLEX_UNIT_PX, baseSize,
            )
        }
    }

    /**
     * Converts sp to pixels using the current display metrics, including the user's font scale.
     */
    private fun sp(value: Float): Float = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP,
        value,
        context.resources.displayMetrics,
    )

    /**
     * Centers the target inside the scroller and clamps the result to the scrollable range.
     * Example: left 520, scroller 360, target 52 gives 520 minus 154 = 366; with content 624 wide,
     * the maximum is 264, so the scroll goes to 264.
     */
    private fun scrollMonthsTo(target: View) {
        val scroller = monthBand.parent as? HorizontalScrollView ?: return
        val scroll = {
            val desired = target.left - ((scroller.width - target.width) / 2)
            val maximum = (scroller.getChildAt(0)?.width ?: 0) - scroller.width
            scroller.scrollTo(desired.coerceIn(0, maximum.coerceAtLeast(0)), 0)
        }
        // When the target is already measured, the scroll is posted. Otherwise a one-shot listener
        // removes itself on the first layout change and then posts the scroll, so it never fires
        // twice.
        if (target.width > 0 && !target.isLayoutRequested && !scroller.isLayoutRequested) {
            scroller.post { scroll() }
        } else {
            // 目标尚未完成布局时，等下一次布局后再滚动一次。
            target.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int,
                ) {
                    v.removeOnLayoutChangeListener(this)
                    scroller.post { scroll() }
                }
            })
        }
    }

    /**
     * Creates five rows of twelve, that is 60 cells. Each row starts at a fixed pillar and
     * advances one step through SIXTY_CYCLE per column. hourCells is filled row by row.
     */
    private fun buildHourTable() {
        hourGrid.columnCount = 12
        hourGrid.rowCount = 5
        listOf("", "", "", "", "").forEachIndexed { row, start ->
            repeat(12) { column ->
                val cell = createSingleCell(offsetStaticGanzhi(start, column))
                hourCells += cell
                hourGrid.addView(cell.container, gridParams(row, column, heightDp = 22.8f))
            }
        }
        fitTableText(hourGrid, 12)
    }

    /**
     * Row 0 holds the headers. Rows 1 to 10 step each column's starting pillar forward by 0 to 9,
     * giving 60 cells appended row by row. offsetStaticGanzhi throws if a starting pillar is not
     * in the cycle.
     */
    private fun buildKeFenTable(grid: GridLayout, headers: List<String>, cells: MutableList<SingleCell>) {
        grid.columnCount = 6
        grid.rowCount = 11
        headers.forEachIndexed { column, label ->
            val header = TextView(context).apply {
                text = label
                gravity = Gravity.CENTER
                includeFontPadding = false
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
                setTextColor(PRIMARY_TEXT)
                background = null
            }
            grid.addView(header, gridParams(row = 0, column = column, heightDp = 20.8f))
        }

        val starts = listOf("", "", "", "", "", "")
        repeat(10) { offset ->
            starts.forEachIndexed { column, start ->
                val cell = createSingleCell(offsetStaticGanzhi(start, offset))
                cells += cell
                grid.addView(cell.container, gridParams(row = offset + 1, column = column, heightDp = 22.8f))
            }
        }
        fitTableText(grid, 6)
    }

    /**
     * The bottom marker is 4dp wide and at least 1px high, and it is white or transparent
     * depending on how the value ends. The container and text of the returned cell are the same
     * TextView, so highlightCurrent's background changes land on the text view.
     */
    private fun createSingleCell(value: String): SingleCell {
        val marker = GradientDrawable().apply {
            setColor(if (value.endsWith("")) Color.WHITE else Color.TRANSPARENT)
            setSize(dp(4f), maxOf(dp(2.5f), 1))
        }
        val text = TextView(context).apply {
            gravity = Gravity.CENTER
            includeFontPadding = false
            isSingleLine = true
            maxLines = 1
            tag = TABLE_TEXT_TAG
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            this.text = coloredGanzhi(value)
            setCompoundDrawablesWithIntrinsicBounds(null, null, null, marker)
            compoundDrawablePadding = dp(1f)
            background = cellBackground(false)
            contentDescription = "静态六十甲子选择项 $value"
        }
        return SingleCell(text, text, value)
    }

    /**
     * A null cell is ignored, which lets render pass bigRunCells.firstOrNull() safely. The third
     * line shows only strings found in SIXTY_CYCLE_SET. current defaults to whether a ganzhi
     * string was supplied.
     */
    private fun renderTriple(
        cell: TripleCell?,
        primary: String,
        secondary: String,
        ganzhi: String,
        current: Boolean = ganzhi.isNotBlank(),
    ) {
        if (cell == null) return
        cell.primary.text = primary
        cell.secondary.text = secondary
        cell.tertiary.text = ganzhi.takeIf { it in SIXTY_CYCLE_SET }?.let { coloredGanzhi(it) } ?: ""
        cell.container.background = cellBackground(current)
        cell.container.contentDescription = "$secondary ${ganzhi.ifBlank { "无服务端数据" }}"
    }

    /**
     * Resets both text and background, because a previous render may have highlighted a cell.
     */
    private fun clearTripleCells(cells: List<TripleCell>) {
        cells.forEach { cell ->
            cell.primary.text = ""
            cell.secondary.text = ""
            cell.tertiary.text = ""
            cell.container.background = cellBackground(false)
            cell.container.contentDescription = ""
        }
    }

    /**
     * Each blank part is replaced by "--" so that the layout of the line stays stable.
     */
    private fun renderMeta(standardTime: String, trueSolarTime: String, location: String) {
        calendarMeta?.text = buildString {
            append("")
            append(standardTime.ifBlank { "--" })
            append("｜真太阳时：")
            append(trueSolarTime.ifBlank { "--" })
            append("")
            append(compactLocationDisplay(location).ifBlank { "--" })
        }
    }

    /**
     * Splits on '·', trims each part and drops empty parts and parts equal to the one just kept.
     * For example, "A · A · B" keeps A and B. Input without '·' comes back only trimmed, and an
     * empty join falls back to the source.
     */
    private fun compactLocationDisplay(value: String): String {
        val source = value.trim()
        if (source.isEmpty() || '·' !in source) return source

        val parts = buildList {
            source.split('·').forEach { raw ->
                val part = raw.trim()
                if (part.isNotEmpty() && part != lastOrNull()) add(part)
            }
        }
        return parts.joinToString("").ifBlank { source }
    }

    /**
     * A null date clears every cell and shows the waiting summary. Otherwise the grid starts on
     * the Sunday on or before the 1st: dayOfWeek runs from Monday=1 to Sunday=7, and %7 maps
     * Sunday to 0. A month that begins on a Wednesday therefore starts 3 days earlier.
     */
    private fun renderDayCalendar(
        today: LocalDate?,
        expiry: OffsetDateTime?,
        currentDayGanzhi: String,
        serverAuthoritative: Boolean,
    ) {
        if (today == null) {
            clearDayCells()
            daySummary?.text = "六爻：尚未生成（等待服务端排盘）"
            return
        }

        val monthStart = today.withDayOfMonth(1)
        val gridStart = monthStart.minusDays((monthStart.dayOfWeek.value % 7).toLong())
        daySummary?.text = "六爻：尚未生成（等待服务端排盘）"

        dayCells.forEachIndexed { index, cell ->
            val day = gridStart.plusDays(index.toLong())
            val isToday = day == today
            // Comparing only the month is enough, because the 42 days never reach back or forward
            // a full year.
            val isCurrentMonth = day.month == today.month
            // Only today's cell shows the day pillar, and only when the server supplied one.
            cell.ganzhi.text = if (isToday && currentDayGanzhi.isNotBlank()) {
                coloredGanzhi(currentDayGanzhi)
            } else {
                ""
            }
            cell.day.text = day.dayOfMonth.toString()
            cell.day.setTextColor(if (isCurrentMonth) PRIMARY_TEXT else MUTED_DARK)
            cell.lunar.text = ""
            cell.lunar.setTextColor(MUTED_TEXT)
            cell.container.background = cellBackground(isToday)
            // The LocalDate prints in ISO form, and today's cell adds whether the day pillar came
            // with a server time.
            cell.container.contentDescription = buildString {
                append(day)
                if (isToday && serverAuthoritative) {
                    append("，服务端当前日柱 ")
                    append(currentDayGanzhi.ifBlank { "" })
                } else if (isToday) {
                    append("，本机北京时间当前日，动态干支等待有效数据包")
                }
            }
        }
    }

    /**
     * Every cell whose raw value equals the current string is active. A blank current value leaves
     * no cell active and all cells at full opacity; otherwise inactive cells drop to 0.72 opacity.
     */
    private fun highlightCurrent(cells: List<SingleCell>, currentGanzhi: String) {
        cells.forEach { cell ->
            val active = currentGanzhi.isNotBlank() && cell.raw == currentGanzhi
            cell.container.background = cellBackground(active)
            cell.text.alpha = when {
                active -> 1f
                currentGanzhi.isBlank() -> 1f
                else -> 0.72f
            }
            cell.container.contentDescription = buildString {
                append("静态六十甲子选择项 ")
                append(cell.raw)
                if (active) append("，服务端当前值")
            }
        }
    }

    /**
     * Empty value lists make every summary cell blank; the other sections get cleared or waiting
     * text.
     */
    private fun clearRenderedValues() {
        renderGanzhiSummary(userGanzhiCells, emptyList(), "")
        renderGanzhiSummary(dynamicGanzhiCells, emptyList(), "")
        clearTripleCells(bigRunCells)
        clearTripleCells(yearCells)
        clearTripleCells(monthCells)
        calendarMeta?.text = "等待有效服务端时间"
        daySummary?.text = "六爻：尚未生成（等待服务端排盘）"
        clearDayCells()
        highlightCurrent(hourCells, "")
        highlightCurrent(keCells, "")
        highlightCurrent(fenCells, "")
    }

    private fun clearDayCells() {
        dayCells.forEach { cell ->
            cell.ganzhi.text = ""
            cell.day.text = ""
            cell.lunar.text = ""
            cell.container.background = cellBackground(false)
            cell.container.contentDescription = ""
        }
    }

    /**
     * Each character with an element color is wrapped in its own one-character span, and earth
     * characters are also outlined. The outline is 0.8px per unit of density, about 0.8dp.
     * Characters with no element keep the TextView's default color.
     */
    private fun coloredGanzhi(value: String): SpannableString {
        // 逐字按所属五行着色。
        val spannable = SpannableString(value)
        value.forEachIndexed { index, glyph ->
            val element = elementColor(glyph)
            if (element != null) {
                val outlined = glyph in EARTH_GLYPHS
                spannable.setSpan(
                    ElementGlyphSpan(element, outlined, context.resources.displayMetrics.density * 0.8f),
                    index,
                    index + 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
            }
        }
        return spannable
    }

    /** 返回字所属五行的颜色；不属于任何五行时返回 null。 */
    private fun elementColor(glyph: Char): Int? = when (glyph) {
        in WOOD_GLYPHS -> WOOD
        in FIRE_GLYPHS -> FIRE
        in EARTH_GLYPHS -> EARTH
        in METAL_GLYPHS -> METAL
        in WATER_GLYPHS -> WATER
        else -> null
    }

    /**
     * Always returns exactly six entries. Missing indexes and strings outside the sixty-cycle set
     * become empty, and entries beyond six are ignored.
     */
    private fun normalizedSix(values: List<String>): List<String> = List(6) { index ->
        values.getOrNull(index)?.takeIf { it in SIXTY_CYCLE_SET }.orEmpty()
    }

    private fun parseOffsetTime(value: String?): OffsetDateTime? = value
        ?.takeIf { it.isNotBlank() }
        ?.let { runCatching { OffsetDateTime.parse(it) }.getOrNull() }

    /**
     * Wraps around the cycle with mod. Example: start index 55 and offset 9 give 64 mod 60 = 4. An
     * unknown start throws IllegalStateException through check.
     */
    private fun offsetStaticGanzhi(start: String, offset: Int): String {
        val startIndex = SIXTY_CYCLE.indexOf(start)
        check(startIndex >= 0) { "Unknown static Jiazi start: $start" }
        return SIXTY_CYCLE[(startIndex + offset).mod(SIXTY_CYCLE.size)]
    }

    /**
     * Returns a new drawable on each call, so cells never share drawable state. Current cells get
     * a rounded 10dp fill; the others are fully transparent.
     */
    private fun cellBackground(current: Boolean): GradientDrawable = if (current) {
        panel(CURRENT_BLUE, Color.TRANSPARENT, radiusDp = 10f, strokeWidthDp = 0f)
    } else {
        panel(Color.TRANSPARENT, Color.TRANSPARENT, radiusDp = 0f, strokeWidthDp = 0f)
    }

    /**
     * The stroke width is forced to at least 1px, so a 0dp request still strokes with 1px in the
     * given, here transparent, color.
     */
    private fun panel(
        fill: Int,
        stroke: Int,
        radiusDp: Float,
        strokeWidthDp: Float = 0.7f,
    ): GradientDrawable = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        setColor(fill)
        cornerRadius = dp(radiusDp).toFloat()
        setStroke(dp(strokeWidthDp).coerceAtLeast(1), stroke)
    }

    /**
     * A width of 0 with column weight 1 makes the columns share the grid's width equally instead
     * of sizing to their content.
     */
    private fun gridParams(row: Int, column: Int, heightDp: Float): GridLayout.LayoutParams =
        GridLayout.LayoutParams().apply {
            width = 0
            height = dp(heightDp)
            rowSpec = GridLayout.spec(row)
            columnSpec = GridLayout.spec(column, 1f)
            setMargins(0, 0, 0, 0)
        }

    private fun spanningGridParams(row: Int, columns: Int, heightDp: Float): GridLayout.LayoutParams =
        GridLayout.LayoutParams().apply {
            width = 0
            height = dp(heightDp)
            rowSpec = GridLayout.spec(row)
            columnSpec = GridLayout.spec(0, columns, 1f)
        }

    /**
     * Rounds half up. Example: 2.5dp at density 2.75 gives 6.875 plus 0.5, which truncates to 7px.
     */
    internal fun dp(value: Float): Int = (value * context.resources.displayMetrics.density + 0.5f).toInt()

    private fun ensureBuilt() {
        if (!built) build()
    }

    /**
     * Missing IDs throw IllegalStateException. The cast to T is unchecked, so a view of the wrong
     * type fails with ClassCastException where the result is assigned.
     */
    private fun <T : View> requireView(id: Int): T = (root.findViewById<View>(id)
        ?: throw IllegalStateException("Data mother view missing: $id")) as T

    /**
     * raw keeps the plain ganzhi string that highlightCurrent compares against; container and text
     * point to the same view.
     */
    private data class SingleCell(val container: View, val text: TextView, val raw: String)

    private data class GanzhiSummaryCell(
        val container: LinearLayout,
        val labelView: TextView,
        val value: TextView,
        val label: String,
    )

    private data class TripleCell(
        val container: FrameLayout,
        val primary: TextView,
        val secondary: TextView,
        val tertiary: TextView,
    )

    private data class DayCell(
        val container: LinearLayout,
        val ganzhi: TextView,
        val day: TextView,
        val lunar: TextView,
    )

    /**
     * 用五行颜色绘制单个字，可选在字形外加一圈白色描边。
     */
    private class ElementGlyphSpan(
        private val color: Int,
        private val whiteOutline: Boolean,
        private val outlineWidthPx: Float,
    ) : ReplacementSpan() {

        /**
         * Filling fm from the paint keeps the line height equal to normal text. The width adds the
         * outline on both sides and is rounded up; for example, 20.3 plus 2 times 1.6 gives 23.5,
         * which becomes 24.
         */
        override fun getSize(
            paint: Paint,
            text: CharSequence,
            start: Int,
            end: Int,
            fm: Paint.FontMetricsInt?,
        ): Int {
            fm?.let { paint.getFontMetricsInt(it) }
            val glyph = text.subSequence(start, end).toString()
            // 描边向左右两侧各占 outlineWidthPx，一并算进宽度。
            val inset = if (whiteOutline) outlineWidthPx else 0f
            return ceil(paint.measureText(glyph) + 2f * inset).toInt()
        }

        /**
         * Draws the white stroke first and then the colored fill on top of it, both shifted right
         * by the outline width so the stroke fits inside the width reported by getSize. The paint
         * is shared with the rest of the text, so its color, style, width and join are restored at
         * the end.
         */
        override fun draw(
            canvas: Canvas,
            text: CharSequence,
            start: Int,
            end: Int,
            x: Float,
            top: Int,
            y: Int,
            bottom: Int,
            paint: Paint,
        ) {
            val glyph = text.subSequence(start, end).toString()
            val oldColor = paint.color
            val oldStyle = paint.style
            val oldWidth = paint.strokeWidth
            val oldJoin = paint.strokeJoin
            val drawX = x + if (whiteOutline) outlineWidthPx else 0f
            if (whiteOutline) {
                paint.color = Color.WHITE
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = outlineWidthPx
                paint.strokeJoin = Paint.Join.ROUND
                canvas.drawText(glyph, drawX, y.toFloat(), paint)
            }
            paint.color = color
            paint.style = Paint.Style.FILL
            paint.strokeWidth = 0f
            canvas.drawText(glyph, drawX, y.toFloat(), paint)
            paint.color = oldColor
            paint.style = oldStyle
            paint.strokeWidth = oldWidth
            paint.strokeJoin = oldJoin
        }
    }

    /**
     * The color constants are packed ARGB ints. TABLE_COUNT controls how many buildNextTable steps
     * exist, and the tags link generated views to their lookups.
     */
    private companion object {
        const val DEEP_BLUE = -16312277
        const val CELL_BLUE = -16047557
        const val BLUE_STROKE = -14070935
        const val CURRENT_BLUE = -15254948
        const val MUTED_TEXT = -7428934
        const val ORANGE = -810419
        const val MUTED_DARK = -11376771
        const val PRIMARY_TEXT = -1708297
        const val TABLE_TEXT_TAG = "dataTableGanzhi"
        const val MORE_HINT_TAG = "dataGanzhiMoreHint"
        const val TABLE_COUNT = 3
        const val WOOD = -16743352
        const val FIRE = -2937041
        const val EARTH = -8102857
        const val METAL = -1
        const val WATER = -14043402
        const val WOOD_GLYPHS = ""
        const val FIRE_GLYPHS = ""
        const val EARTH_GLYPHS = ""
        const val METAL_GLYPHS = ""
        const val WATER_GLYPHS = ""
        const val LIUYAO_WAITING_SUMMARY = "六爻：尚未生成（等待服务端排盘）"
        const val WAITING_SERVER_DATA = ""
        const val FLOW_MONTH_BRANCHES = ""
        const val WIDEST_GANZHI = ""
        val DISPLAY_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
        val WEEK_HEADERS = listOf("", "", "", "", "", "", "")
        val KE_HEADERS = listOf("", "", "", "", "", "")
        val FEN_HEADERS = listOf("10", "20", "30", "40", "50", "60")
        val FLOW_MONTH_LABELS = listOf("", "", "", "", "", "", "", "", "", "", "", "")
        val FLOW_MONTH_TERMS = listOf("", "", "", "", "", "", "", "", "", "", "", "")
        val USER_GANZHI_LABELS = listOf("", "", "", "", "", "")
        val DYNAMIC_GANZHI_LABELS = listOf("", "", "", "", "", "")

        /**
         * The order matters: offsetStaticGanzhi walks this list by index and wraps at its 60
         * entries, and SIXTY_CYCLE_SET gives constant-time membership checks for incoming values.
         */
        val SIXTY_CYCLE = listOf(
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
        )
        val SIXTY_CYCLE_SET = SIXTY_CYCLE.toHashSet()
    }
}
