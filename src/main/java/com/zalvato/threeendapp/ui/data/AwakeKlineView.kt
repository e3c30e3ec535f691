/*
 * Draws a stacked chart with one band per level and turns touch input into changes to each level's
 * viewport. Each band is a header strip followed by a plot panel, and onMeasure, onDraw and
 * levelAt all use the same strip-plus-panel height, so a y coordinate maps to the band drawn
 * there. Callers push state through setLevels, setRange, setSeries, setTimeBasis and setNow, which
 * store it and redraw. Drawing reads that state together with viewports. Drags, pinches, double
 * taps and the spring-back on release all end in changed(), which redraws, notifies the listener
 * and reports whether any band has left now.
 */
package com.zalvato.threeendapp.ui.data

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewConfiguration
import com.zalvato.threeendapp.core.AwakeKlineLevel
import com.zalvato.threeendapp.core.AwakeKlinePoint
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor

/**
 * The awake K-line chart: one panel per level (title strip, then gan/zhi and the top-down lines),
 * each with its own viewport. A horizontal drag moves a panel's window, a pinch or a double tap
 * changes its node span; vertical moves are left to the surrounding scroll view.
 */
class AwakeKlineView(context: Context) : View(context) {
    /**
     * Called from changed() and reportAway(). onAwayFromNowChanged fires only when the away state
     * flips, not on every viewport change.
     */
    interface Listener {
        fun onViewportChanged()
        fun onAwayFromNowChanged(away: Boolean)
    }

    /**
     * The last data handed to setSeries for one level. The two flags only change the strip title
     * and the message shown for an empty panel.
     */
    private class Series(val points: List<AwakeKlinePoint>, val downsampled: Boolean, val loading: Boolean)

    var listener: Listener? = null
    /**
     * Starts centred on the time the view is created, until resetViewports supplies a new now.
     */
    internal val viewports = AwakeKlineViewports(System.currentTimeMillis().toDouble())

    private val density = resources.displayMetrics.density
    private val series = HashMap<AwakeKlineLevel, Series>()
    private var levels: List<AwakeKlineLevel> = AwakeKlineLevel.entries
    private var rangeStart = 0L
    private var rangeEnd = 0L
    private var now = System.currentTimeMillis()
    private var zone: ZoneId = DataChartPolicy.FALLBACK_ZONE
    private var timeDifferenceSeconds: Long? = null
    private var animationsAllowed = false
    /**
     * The last value sent through onAwayFromNowChanged. It starts false, so the listener hears
     * nothing until a band first moves away.
     */
    private var away = false
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * One Path is reused for every series line and is reset before each trace.
     */
    private val line = Path()

    /**
     * The band under the finger at ACTION_DOWN. Drags and pinches act only on this band, and it is
     * cleared on up or cancel.
     */
    private var activeLevel: AwakeKlineLevel? = null
    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    /**
     * Decided once per gesture, from the first move beyond slop, and kept until the next down.
     */
    private var direction = AwakeKlineGesturePolicy.Direction.UNDECIDED
    private val slop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()
    private var spanStart = 0f
    private val scale = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val level = activeLevel ?: return false
            // A pinch resizes the band touched at down and stops it following now, so later setNow
            // calls leave it where the user put it.
            viewports.setNodes(level, AwakeKlineGesturePolicy.zoomedNodes(viewports.nodes(level), detector.previousSpanX, detector.currentSpanX))
            viewports.unfollow(level)
            changed()
            return true
        }
    })
    private val taps = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDoubleTap(e: MotionEvent): Boolean {
            // A double tap takes its band from the tap position rather than activeLevel, and it
            // leaves the following state as it was.
            val level = levelAt(e.y) ?: return false
            viewports.setNodes(level, AwakeKlineGesturePolicy.doubleTapTarget(viewports.nodes(level)))
            changed()
            return true
        }
    })

    fun backToNow() {
        // Following is restored before centring, so later setNow calls keep every band on now.
        viewports.followAll()
        levels.forEach { viewports.setCenter(it, now.toDouble()) }
        changed()
    }

    fun resetViewports(now: Long) {
        // Unlike backToNow, this neither notifies the listener nor reports away; it only redraws.
        this.now = now
        viewports.resetAll(now.toDouble())
        invalidate()
    }

    fun setAnimationsAllowed(allowed: Boolean) {
        animationsAllowed = allowed
    }

    fun setLevels(levels: List<AwakeKlineLevel>) {
        this.levels = levels
        // The band count sets the measured height, so a layout pass is needed as well as a redraw.
        requestLayout()
        invalidate()
    }

    fun setRange(from: Long, to: Long) {
        rangeStart = from
        rangeEnd = to
        invalidate()
    }

    fun setSeries(level: AwakeKlineLevel, points: List<AwakeKlinePoint>, downsampled: Boolean, loading: Boolean) {
        series[level] = Series(points, downsampled, loading)
        invalidate()
    }

    fun setTimeBasis(zone: ZoneId, tdSeconds: Long?) {
        this.zone = zone
        timeDifferenceSeconds = tdSeconds
        invalidate()
    }

    /** Panels that follow "now" move with it; the back-to-now state is reported when it changes. */
    fun setNow(now: Long) {
        this.now = now
        levels.filter { viewports.following(it) }.forEach { viewports.setCenter(it, now.toDouble()) }
        reportAway()
        // Without animations the stored time still changes, but the chart waits for another call
        // to redraw.
        if (animationsAllowed) invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Width takes the spec size in any mode. Height ignores the spec and comes from the band
        // count and the two pixel heights.
        setMeasuredDimension(width, DataChartPolicy.contentHeightPx(levels.size, panelPx(), stripPx()))
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(Color.rgb(8, 20, 39))
        var top = 0f
        levels.forEach { level ->
            drawPanel(canvas, level, top)
            // This must stay in step with levelAt, which divides y by the same band height.
            top += stripPx() + panelPx()
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Both detectors see every event first, so a double tap or a pinch is noticed even while a
        // drag is running.
        taps.onTouchEvent(event)
        scale.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                activeLevel = levelAt(event.y)
                downX = event.x
                downY = event.y
                lastX = event.x
                direction = AwakeKlineGesturePolicy.Direction.UNDECIDED
                spanStart = 0f
            }
            MotionEvent.ACTION_MOVE -> {
                val level = activeLevel ?: return false
                if (direction == AwakeKlineGesturePolicy.Direction.UNDECIDED) {
                    direction = AwakeKlineGesturePolicy.decide(event.x - downX, event.y - downY, slop)
                    // Once the move is horizontal, the parent is told not to intercept, so the
                    // surrounding scroll view cannot take the rest of the gesture.
                    if (direction == AwakeKlineGesturePolicy.Direction.HORIZONTAL) parent?.requestDisallowInterceptTouchEvent(true)
                }
                // Only one-finger moves drag. While two fingers are down, only the pinch detector
                // changes the band.
                if (direction == AwakeKlineGesturePolicy.Direction.HORIZONTAL && event.pointerCount == 1 && width > 0) {
                    // Dragging right shows earlier nodes, so the centre moves back in time.
                    val spanMs = viewports.nodes(level) * level.nodeMillis
                    // For example, with a width of 1000 px, 24 nodes and a nodeMillis of
                    // 3,600,000, the span is 86,400,000 ms. A 100 px move to the right gives
                    // -8,640,000 ms, which is 2.4 nodes earlier.
                    val deltaMs = -(event.x - lastX) / width * spanMs
                    // The range bounds and an allowance of MAX_OVERSCROLL_FRACTION of the visible
                    // span are passed on. The check on release brings the centre back inside the
                    // range.
                    viewports.drag(level, deltaMs.toDouble(), rangeStart, rangeEnd, spanMs * AwakeKlineGesturePolicy.MAX_OVERSCROLL_FRACTION.toDouble())
                    changed()
                }
                // This is updated on every move, including undecided ones, so the first horizontal
                // delta is measured from the last x seen, not from downX.
                lastX = event.x
                // Returning false leaves vertical moves unconsumed.
                if (direction == AwakeKlineGesturePolicy.Direction.VERTICAL) return false
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // lastX is reset to a pointer that stays down: index 1 if pointer 0 lifted,
                // otherwise index 0. This keeps the next one-finger move from jumping by the
                // distance between the fingers.
                lastX = event.getX(if (event.actionIndex == 0) 1 else 0)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // A panel left outside the range springs back inside it.
                activeLevel?.let { level ->
                    if (AwakeKlineGesturePolicy.isOutside(viewports.center(level), rangeStart, rangeEnd)) {
                        viewports.setCenter(level, AwakeKlineGesturePolicy.clampCenter(viewports.center(level), rangeStart, rangeEnd))
                        changed()
                    }
                }
                activeLevel = null
            }
        }
        return true
    }

    private fun changed() {
        invalidate()
        listener?.onViewportChanged()
        reportAway()
    }

    private fun reportAway() {
        // The check runs over the current levels only. The listener is called only when the result
        // differs from the stored flag.
        val next = viewports.anyAway(levels, now)
        if (next != away) {
            away = next
            listener?.onAwayFromNowChanged(next)
        }
    }

    private fun levelAt(y: Float): AwakeKlineLevel? =
        levels.getOrNull(floor(y / (stripPx() + panelPx())).toInt())

    private fun drawPanel(canvas: Canvas, level: AwakeKlineLevel, top: Float) {
        val data = series[level]
        val strip = stripPx().toFloat()
        paint.style = Paint.Style.FILL
        paint.color = Color.rgb(14, 31, 53)
        canvas.drawRect(0f, top, width.toFloat(), top + strip, paint)
        paint.textSize = DataChartPolicy.titleTextDp() * density
        paint.color = Color.rgb(255, 177, 88)
        // " …" is appended while the level is loading.
        val title = DataChartPolicy.stripTitle(level, data?.downsampled == true) + if (data?.loading == true) " …" else ""
        canvas.drawText(title, DataChartPolicy.STRIP_PAD_DP * density, top + strip - DataChartPolicy.STRIP_PAD_DP * density - paint.descent(), paint)
        val points = data?.points.orEmpty()
        // The top-down legend entries are requested only if some point carries either top-down
        // value.
        val hasTopDown = points.any { it.topDownGan != null || it.topDownZhi != null }
        paint.textSize = DataChartPolicy.legendTextDp() * density
        var legendRight = width - DataChartPolicy.STRIP_PAD_DP * density
        // Items are laid out right to left from the right padding. The reversed index is mapped
        // back, so with four items the first one drawn (the last item) takes LINE_COLORS[3],
        // matching the colour of its line below.
        DataChartPolicy.legendItems(hasTopDown).reversed().forEachIndexed { index, item ->
            paint.color = LINE_COLORS[DataChartPolicy.legendItems(hasTopDown).size - 1 - index]
            legendRight -= paint.measureText(item)
            canvas.drawText(item, legendRight, top + strip - DataChartPolicy.STRIP_PAD_DP * density - paint.descent(), paint)
            legendRight -= 6f * density
        }

        // The plot leaves 8 dp under the strip, 16 dp at the bottom for node labels, 28 dp on the
        // left for value labels and 4 dp on the right.
        val plotTop = top + strip + 8f * density
        val plotBottom = top + strip + panelPx() - 16f * density
        val left = 28f * density
        val right = width - 4f * density
        val nodes = viewports.nodes(level)
        val span = nodes * level.nodeMillis
        val start = viewports.center(level) - span / 2.0
        // A time equal to start maps to left and start + span maps to right, so a point at the
        // centre lands midway between them.
        fun xAt(epochMillis: Long): Float = left + ((epochMillis - start) / span * (right - left)).toFloat()
        // One extra node is kept on each side, so lines run off both edges instead of stopping
        // short of them.
        val visible = points.filter { it.epochMillis >= start - level.nodeMillis && it.epochMillis <= start + span + level.nodeMillis }
        val values = visible.flatMap { listOfNotNull(it.gan, it.zhi, it.topDownGan, it.topDownZhi) }
        // With no visible values the scale defaults to 0..1.
        val minValue = Ref.DoubleRef().apply { element = values.minOrNull() ?: 0.0 }
        val maxValue = Ref.DoubleRef().apply { element = values.maxOrNull() ?: 1.0 }
        // A flat set such as all values at 5 is widened to 4..6, so the ticks and the yAt division
        // get a non-zero range.
        if (maxValue.element - minValue.element < 1e-9) {
            minValue.element -= 1.0
            maxValue.element += 1.0
        }
        val yAt = AwakeKlineViewDrawPanelYAt(plotBottom, minValue, maxValue, plotTop)

        val panelDp = panelPx() / density
        val ticks = DataChartPolicy.yTickCount(panelDp)
        // For example, a range of 0..10 with 5 ticks gives a step of 2.5, so grid lines fall at 0,
        // 2.5, 5, 7.5 and 10.
        val step = (maxValue.element - minValue.element) / (ticks - 1)
        paint.textSize = DataChartPolicy.VALUE_TEXT_DP * density
        for (tick in 0 until ticks) {
            val value = minValue.element + step * tick
            val y = yAt(value)
            paint.color = Color.rgb(32, 52, 78)
            canvas.drawLine(left, y, right, y, paint)
            paint.color = Color.rgb(142, 163, 188)
            canvas.drawText(DataChartPolicy.yLabel(value, step), 2f * density, y + paint.textSize / 3f, paint)
        }

        val stepDp = (right - left) / density / nodes
        val every = DataChartPolicy.labelEvery(stepDp)
        // The first whole node at or after start. If start is 10.5 nodes after the epoch, node 11
        // is the first line drawn.
        val firstNode = ceil(start / level.nodeMillis).toLong()
        var node = firstNode
        while (node * level.nodeMillis <= start + span) {
            val at = node * level.nodeMillis
            val x = xAt(at)
            if (DataChartPolicy.showNodeGrid(stepDp)) {
                paint.color = Color.rgb(24, 42, 66)
                canvas.drawLine(x, plotTop, x, plotBottom, paint)
            }
            // floorMod keeps the label spacing regular for negative node numbers too. With every =
            // 3, nodes -3, 0 and 3 are labelled.
            if (Math.floorMod(node, every.toLong()) == 0L) {
                paint.color = Color.rgb(142, 163, 188)
                // getValue throws NoSuchElementException for any level missing from LABEL_FORMATS.
                val label = DataChartPolicy.trueSolarLabelTime(at, zone, timeDifferenceSeconds).format(LABEL_FORMATS.getValue(level))
                canvas.drawText(label, x - paint.measureText(label) / 2f, plotBottom + paint.textSize + 2f * density, paint)
            }
            node++
        }

        val current = AwakeKlineChunkPlanner.currentIndex(points, now, level)
        // The current node is highlighted only when its point lies in the visible slice.
        points.getOrNull(current)?.takeIf { it in visible }?.let {
            paint.color = Color.argb(60, 255, 164, 69)
            val x = xAt(it.epochMillis)
            canvas.drawRect(x - 4f * density, plotTop, x + 4f * density, plotBottom, paint)
        }
        // The list order sets both the colour of each series and which two series get value
        // labels, so it must match legendItems and LINE_COLORS.
        listOf(AwakeKlineViewDrawPanelGan, AwakeKlineViewDrawPanelZhi, AwakeKlineViewDrawPanelTopDownGan, AwakeKlineViewDrawPanelTopDownZhi)
            .forEachIndexed { index, select ->
                paint.color = LINE_COLORS[index]
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 1.5f * density
                line.reset()
                var open = false
                visible.forEach { point ->
                    val value = select(point)
                    // A null value ends the current run, so the next value starts a new subpath
                    // and leaves a gap rather than joining across missing data.
                    if (value == null) {
                        open = false
                    } else {
                        val x = xAt(point.epochMillis)
                        if (open) line.lineTo(x, yAt(value)) else line.moveTo(x, yAt(value))
                        open = true
                    }
                }
                canvas.drawPath(line, paint)
                paint.style = Paint.Style.FILL
                // Value labels are drawn only for the first two series, and only when showValues
                // allows it for the node spacing and panel height.
                if (index < 2 && DataChartPolicy.showValues(stepDp, panelDp)) {
                    visible.forEach { point ->
                        select(point)?.let { value ->
                            val text = DataChartPolicy.yLabel(value, 0.1)
                            canvas.drawText(text, xAt(point.epochMillis) - paint.measureText(text) / 2f, yAt(value) - 3f * density, paint)
                        }
                    }
                }
            }
        // The loading message is shown while data is loading, and the no-data message otherwise.
        if (points.isEmpty()) {
            paint.color = Color.rgb(142, 163, 188)
            val text = if (data?.loading == true) "读取中…" else "暂无数据"
            canvas.drawText(text, (width - paint.measureText(text)) / 2f, (plotTop + plotBottom) / 2f, paint)
        }
    }

    private fun panelPx(): Int =
        (DataChartPolicy.panelHeightDp(resources.displayMetrics.heightPixels / density) * density).toInt()

    private fun stripPx(): Int =
        (DataChartPolicy.headerStripDp(resources.displayMetrics.heightPixels / density) * density).toInt()

    private companion object {
        val LINE_COLORS = intArrayOf(
            Color.rgb(255, 164, 69),
            Color.rgb(92, 184, 255),
            Color.rgb(255, 110, 160),
            Color.rgb(120, 220, 150),
        )
        val LABEL_FORMATS = mapOf(
            AwakeKlineLevel.YEAR to DateTimeFormatter.ofPattern("yyyy"),
            AwakeKlineLevel.MONTH to DateTimeFormatter.ofPattern("yy-MM"),
            AwakeKlineLevel.DAY to DateTimeFormatter.ofPattern("MM-dd"),
            AwakeKlineLevel.HOUR to DateTimeFormatter.ofPattern("dd HH:mm"),
            AwakeKlineLevel.KE to DateTimeFormatter.ofPattern("HH:mm"),
        )
    }
}

/**
 * Maps [value] from [minValue]..[maxValue] onto [plotBottom]..[plotTop]; an empty range maps to
 * the middle.
 */
internal fun drawPanelYAt(
    plotBottom: Float,
    minValue: Ref.DoubleRef,
    maxValue: Ref.DoubleRef,
    plotTop: Float,
    value: Double,
): Float {
    // For example, with plotBottom = 300, plotTop = 100 and a range of 0..10, the value 5 maps to
    // 300 - 0.5 × 200 = 200. Larger values rise toward plotTop.
    val range = maxValue.element - minValue.element
    if (abs(range) < 1e-12) return (plotBottom + plotTop) / 2f
    return plotBottom - ((value - minValue.element) / range * (plotBottom - plotTop)).toFloat()
}
