/*
 * Draws a dark card with a lock icon, a one-line time header and a six-row grid of up to three
 * columns of two-character entries, all read from a JSON snapshot. The snapshot comes from the
 * constructor or updateSnapshot and is read again on every onDraw, so replacing it only needs an
 * invalidate. A self-reposting Runnable repaints just the top time band about once a second while
 * the view is attached, window-visible and shown. The attach, visibility and focus callbacks and
 * setUpdatesActive all restart it through restartSecondTicker. Touches that start in the top-left
 * 42dp square toggle a lock flag via performClick; other touches go to View's default handling.
 */
package com.zalvato.threeendapp.ui.watchface.offlinegroup

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.SpannableString
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.min
import kotlin.text.Regex
import org.json.JSONObject

/**
 * Height is fixed at 255dp or 275dp unless fullScreen is set, in which case it follows the parent
 * spec with a 255dp floor.
 */
internal class CompanionPreposedGroupView(
    context: Context,
    private var snapshot: JSONObject,
    private val fullScreen: Boolean = false
) : View(context) {
    /**
     * Shared by every draw helper, so any style, color, size or typeface one helper leaves behind
     * carries into the next unless that helper sets it again.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Kept apart from paint because drawTimeLine shrinks its text size on each call after first
     * resetting it to 12.5sp.
     */
    private val timePaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private var attached = false
    /**
     * One label per grid row; the index is also the row used to read the pillars string and the
     * four frame arrays, and onDraw divides the height into six rows.
     */
    private val labels = listOf("年", "月", "日", "时", "运/刻", "流/分")
    /**
     * Here the flag only changes the lock icon, the content description and what
     * onLockStateChanged receives.
     */
    private var screenLocked = false
    var onLockStateChanged: ((Boolean) -> Unit)? = null
    private var lockDownX = 0f
    private var lockDownY = 0f
    /**
     * Cleared once the pointer leaves the lock square, moves past the slop or a second pointer
     * goes down, and not set again within the same gesture.
     */
    private var lockClickEligible = false
    /**
     * True only for gestures whose ACTION_DOWN landed in the lock square; it routes the later
     * events away from super.
     */
    private var lockTouchActive = false
    /**
     * Compared against the squared move distance, which avoids taking a square root.
     */
    private val lockTouchSlop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()

    /** Whether the second clock may run; the ticker is also gated on window
        attach, window visibility, and on-screen state. */
    private var updatesActive = true

    /** Single-flight second clock: re-arms itself while updates are active. */
    private val secondTicker = object : Runnable {
        // Checks the same four conditions as restartSecondTicker. If any of them fails, nothing is
        // reposted and the chain stops until a restart.
        override fun run() {
            if (updatesActive && attached && windowVisibility == VISIBLE && isShown) {
                // Marks only the top 35dp (at most the view height) as dirty, and onDraw reads
                // that clip to skip the grid rows.
                invalidate(0, 0, width, dp(35f).toInt().coerceAtMost(height))
                postDelayed(this, CompanionPreposedSecondClockPolicy.delayUntilNextSecond(
                    System.currentTimeMillis()))
            }
        }
    }

    init {
        contentDescription = "按钮3前置组同步显示，时间行和三组六行干支"
        // Matches the 255dp floor used in onMeasure.
        minimumHeight = dp(255f).toInt()
    }

    private fun restartSecondTicker() {
        // Removing first keeps at most one pending ticker, so repeated lifecycle callbacks never
        // start parallel once-a-second chains.
        removeCallbacks(secondTicker)
        if (updatesActive && attached && windowVisibility == VISIBLE && isShown) post(secondTicker)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The spec size is used whatever its mode, with a 230dp floor.
        val width = MeasureSpec.getSize(widthMeasureSpec).coerceAtLeast(dp(230f).toInt())
        val height =
            if (fullScreen) {
                MeasureSpec.getSize(heightMeasureSpec).coerceAtLeast(dp(255f).toInt())
            } else {
                // Narrow views get a taller card.
                dp(if (width < dp(360f)) 275f else 255f).toInt()
            }
        setMeasuredDimension(width, height)
    }
    /**
     * attached must be true before the restart, or the ticker's guard would refuse to post.
     */
    override fun onAttachedToWindow() { super.onAttachedToWindow(); attached = true; restartSecondTicker() }
    override fun onWindowVisibilityChanged(visibility: Int) { super.onWindowVisibilityChanged(visibility); restartSecondTicker() }
    override fun onWindowFocusChanged(hasWindowFocus: Boolean) { super.onWindowFocusChanged(hasWindowFocus); restartSecondTicker() }
    override fun onVisibilityChanged(changedView: View, visibility: Int) { super.onVisibilityChanged(changedView, visibility); restartSecondTicker() }
    override fun onDetachedFromWindow() { attached = false; removeCallbacks(secondTicker); super.onDetachedFromWindow() }

    /** Stops or starts the second clock. Safe to call before attach. */
    fun setUpdatesActive(active: Boolean) {
        // Only an inactive-to-active change triggers a full repaint, because the ticker refreshes
        // only the time band and the rows may be stale.
        val became = active && !updatesActive
        updatesActive = active
        restartSecondTicker()
        if (became) invalidate()
    }

    /**
     * The view keeps this reference and reads it at the next draw.
     */
    fun updateSnapshot(updated: JSONObject) { snapshot = updated; invalidate() }

    override fun performClick(): Boolean {
        super.performClick()
        // Runs for taps that qualify in onTouchEvent and for any other caller of performClick.
        screenLocked = !screenLocked
        contentDescription = if (screenLocked) {
            "按钮3前置组同步显示，界面已锁定，点击小锁解锁"
        } else {
            "按钮3前置组同步显示，界面已解锁，点击小锁锁定"
        }
        onLockStateChanged?.invoke(screenLocked)
        invalidate()
        return true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Inclusive square from 0 to 42dp on both axes, which surrounds the lock drawn around
        // (28dp, 22dp).
        val inLockHit = event.x in 0f..dp(42f) && event.y in 0f..dp(42f)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lockTouchActive = inLockHit
                lockClickEligible = inLockHit
                lockDownX = event.x
                lockDownY = event.y
                // Returning true for a down in the lock claims the gesture, so its later events
                // come back here.
                return inLockHit || super.onTouchEvent(event)
            }
        }
        if (!lockTouchActive) return super.onTouchEvent(event)
        val movedX = event.x - lockDownX
        val movedY = event.y - lockDownY
        val movedTooFar =
            movedX * movedX + movedY * movedY > lockTouchSlop * lockTouchSlop
        if (!inLockHit || movedTooFar) lockClickEligible = false
        when (event.actionMasked) {
            MotionEvent.ACTION_UP -> {
                // Read before the flags are cleared, so performClick runs with the gesture state
                // already reset.
                val shouldClick = lockClickEligible
                lockTouchActive = false
                lockClickEligible = false
                if (shouldClick) performClick()
            }
            MotionEvent.ACTION_CANCEL -> {
                lockTouchActive = false
                lockClickEligible = false
            }
            // A second finger cancels the tap, but the gesture is still consumed until UP or
            // CANCEL.
            MotionEvent.ACTION_POINTER_DOWN -> lockClickEligible = false
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(Color.rgb(8, 20, 39))
        val labelLeft = dp(34f)
        val labelGap = dp(8f)
        // The width left after the 34dp label column, a 12dp right margin and two 8dp gaps is
        // split into three columns. Example at density 1 and width 360: 360 − 34 − 12 − 16 = 298,
        // so each column is about 99.3.
        val dataWidth = width - labelLeft - dp(12f) - labelGap * 2
        val singleWidth = dataWidth / 3f
        val timeHeight = dp(35f)
        // Six equal rows below the time band, leaving an 8dp bottom margin; at 255dp and density 1
        // each row is (255 − 35 − 8) / 6 ≈ 35.3.
        val rowHeight = (height - timeHeight - dp(8f)) / 6f
        drawSolidGoldLock(canvas, dp(28f), dp(22f), screenLocked)
        drawTimeLine(canvas, liveTimeLine(), labelLeft, dataWidth, timeHeight)
        // The second clock repaints only the time band; skip the rows on those passes.
        if (canvas.clipBounds.bottom <= timeHeight.toInt()) return
        val groups = snapshot.optJSONArray("groups")
        val activeTimelineFrame = activeTimelineFrame()
        // True only for an array with at least one entry.
        val hasDynamicTimeline = snapshot.optJSONArray("dynamicTimeline")?.length()?.let { it > 0 } == true
        // With a timeline, columns two and three appear only while a frame is active. Without one,
        // recentUnframedSnapshot decides from the current time and the capture time, which is 0
        // when missing.
        val showDynamicFrame =
            if (hasDynamicTimeline) {
                activeTimelineFrame != null
            } else {
                CompanionPreposedFramePolicy.recentUnframedSnapshot(
                    System.currentTimeMillis(),
                    snapshot.optLong("capturedAtEpochMillis", 0L))
            }
        // Column separators between the three groups.
        for (group in 1 until 3) {
            // Each separator sits in the middle of the gap after a column; with the numbers above,
            // the first is at 34 + 99.3 + 8 − 4 = 137.3.
            val x = labelLeft + group * singleWidth + group * labelGap - labelGap / 2f
            paint.color = Color.rgb(63, 94, 130); paint.strokeWidth = dp(0.8f)
            canvas.drawLine(x, timeHeight + dp(3f), x, height - dp(7f), paint)
        }
        // With fewer than three groups, a message replaces the grid, though the separators are
        // already drawn.
        if (groups == null || groups.length() < 3) {
            drawCentered(canvas, "主端前置组尚未同步", timeHeight + rowHeight * 2.6f, 13f, Color.rgb(185, 201, 220))
            drawCentered(canvas, "打开主端前置组后重新同步", timeHeight + rowHeight * 3.6f, 10.5f, Color.rgb(128, 151, 180))
            return
        }
        labels.forEachIndexed { row, label ->
            val cy = timeHeight + rowHeight * (row + 0.5f)
            // Labels longer than one character get 9sp instead of 11sp.
            paint.typeface = Typeface.create("sans-serif", Typeface.NORMAL); paint.textSize = sp(if (label.length > 1) 9f else 11f)
            paint.textAlign = Paint.Align.CENTER
            paint.color = Color.rgb(154, 174, 199)
            canvas.drawText(label, labelLeft * 0.42f, baseline(cy, paint), paint)
            // Only the first group is drawn until a dynamic frame is current.
            for (slot in 0 until 3) {
                if (slot > 0 && !showDynamicFrame) continue
                // Columns two and three take the active frame's "dynamic" or "preposed" object
                // when present and otherwise fall back to the matching groups entry; a missing
                // object leaves the slot empty.
                val group = when {
                    slot == 1 -> activeTimelineFrame?.optJSONObject("dynamic")
                        ?: groups.optJSONObject(slot)
                    slot == 2 -> activeTimelineFrame?.optJSONObject("preposed")
                        ?: groups.optJSONObject(slot)
                    else -> groups.optJSONObject(slot)
                } ?: continue
                // The first character of a row's string is drawn left of center and the second
                // right of it; a shorter or missing string passes null, and drawGlyph then draws
                // nothing.
                val pillars = group.optJSONArray("pillars")?.optString(row).orEmpty()
                val cx = labelLeft + singleWidth * (slot + 0.5f) + slot * labelGap
                // The offset is capped at 18dp, so with a 99.3 column, 99.3 × 0.24 ≈ 23.8 becomes
                // 18.
                val offset = min(singleWidth * 0.24f, dp(18f))
                drawGlyph(canvas, pillars.getOrNull(0), cx - offset, cy,
                    group.optJSONArray("stemFrames")?.optBoolean(row) == true,
                    group.optJSONArray("stemOuterFrames")?.optBoolean(row) == true)
                drawGlyph(canvas, pillars.getOrNull(1), cx + offset, cy,
                    group.optJSONArray("branchFrames")?.optBoolean(row) == true,
                    group.optJSONArray("branchOuterFrames")?.optBoolean(row) == true)
            }
        }
        // When only the first column is shown, the other two columns get placeholder text at the
        // boundary between rows three and four.
        if (!showDynamicFrame) {
            paint.style = Paint.Style.FILL
            paint.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
            paint.textAlign = Paint.Align.CENTER; paint.textSize = sp(10.5f)
            paint.color = Color.rgb(200, 215, 232)
            for (group in 1 until 3) {
                val cx = labelLeft + singleWidth * (group + 0.5f) + group * labelGap
                val text = if (group == 1) "动态待更新" else "前置待更新"
                canvas.drawText(text, cx, baseline(timeHeight + rowHeight * 3f, paint), paint)
            }
        }
    }

    private fun drawTimeLine(canvas: Canvas, raw: String, x: Float, width: Float, height: Float) {
        // Seconds are emphasized with a larger, bold span; colons stay full-size.
        val display = SpannableString(raw)
        // Matches the two digits after a colon that are followed by a full-width bar or the end.
        // In "08:15:30｜09:00:45" only "30" and "45" match, because "15" is followed by a colon.
        val secondsPattern = Regex("(?<=:)\\d{2}(?=｜|$)")
        secondsPattern.findAll(raw).forEach { match ->
            display.setSpan(RelativeSizeSpan(1.18f), match.range.first, match.range.last + 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            display.setSpan(StyleSpan(Typeface.BOLD), match.range.first, match.range.last + 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        timePaint.typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL)
        timePaint.textSize = sp(12.5f)
        timePaint.color = Color.rgb(225, 236, 249)
        // The measured width includes the enlarged seconds spans.
        val desired = Layout.getDesiredWidth(display, timePaint)
        // Example: desired 330 against width 300 scales the size by 300 / 330 × 0.98 ≈ 0.891.
        // Ellipsizing in the layout covers any width still left over.
        if (desired > width && desired > 0f) timePaint.textSize *= width / desired * 0.98f
        val layout = StaticLayout.Builder.obtain(display, 0, display.length, timePaint, width.toInt().coerceAtLeast(1))
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .setIncludePad(false)
            .setMaxLines(1)
            .setEllipsize(TextUtils.TruncateAt.END)
            .build()
        canvas.save()
        // Centers the single line vertically in the time band, starting at the label-column edge.
        canvas.translate(x, (height - layout.height) * 0.5f)
        layout.draw(canvas)
        canvas.restore()
    }

    private fun activeTimelineFrame(): JSONObject? {
        val timeline = snapshot.optJSONArray("dynamicTimeline") ?: return null
        if (timeline.length() == 0) return null
        // The base time falls back from timelineBaseEpochMillis to capturedAtEpochMillis and then
        // to 0.
        val baseAt = snapshot.optLong(
            "timelineBaseEpochMillis",
            snapshot.optLong("capturedAtEpochMillis", 0L))
        val index =
            CompanionPreposedFramePolicy.indexAt(
                System.currentTimeMillis(), baseAt, timeline.length()) ?: return null
        // A non-object entry at the chosen index yields null, just as a null index does.
        return timeline.optJSONObject(index)
    }

    /** Renders the first line against the live local clock. */
    private fun liveTimeLine(): String {
        val nowEpochMillis = System.currentTimeMillis()
        // The system zone is read on every call, so a zone change shows on the next tick.
        val liveClock = DateTimeFormatter.ofPattern("HH:mm:ss")
            .format(Instant.ofEpochMilli(nowEpochMillis)
                .atZone(ZoneId.systemDefault())
                .toLocalTime())
        // A blank or absent "timeLine" falls back to legacyTimeLine. renderLine then combines the
        // cached text, the capture time, now and the live HH:mm:ss string.
        val cachedDisplay = snapshot.optString("timeLine")
            .ifBlank { legacyTimeLine() }
        return CompanionPreposedSecondClockPolicy.renderLine(
            cachedDisplay,
            snapshot.optLong("capturedAtEpochMillis", 0L),
            nowEpochMillis,
            liveClock)
    }

    private fun legacyTimeLine(): String {
        val formatter = DateTimeFormatter.ofPattern("HH:mm:ss")
        val capturedAt =
            snapshot.optLong("capturedAtEpochMillis", 0L)
                .takeIf { it > 0L }
                ?.let { Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).toLocalDateTime() }
        val preview =
            snapshot.optString("previewMoment")
                .takeIf { it.isNotBlank() }
                ?.let { runCatching { LocalDateTime.parse(it) }.getOrNull() }
        val synced = capturedAt?.format(formatter) ?:
            "--:--:--"
        val current = preview?.format(formatter) ?:
            "--:--:--"
        // Always yields two HH:mm:ss fields split by a full-width bar, which is the shape
        // secondsPattern looks for.
        return "同步时 $synced｜前置时 $current"
    }

    /**
     * Draws a filled 13dp × 9dp body below cy and an arched shackle above it. Locked closes the
     * right leg down to the body, while unlocked leaves it open. It ends with paint back in FILL
     * style.
     */
    private fun drawSolidGoldLock(canvas: Canvas, cx: Float, cy: Float, locked: Boolean) {
        val gold = Color.rgb(255, 193, 7)
        paint.color = gold; paint.style = Paint.Style.FILL
        canvas.drawRoundRect(RectF(cx - dp(6.5f), cy + dp(1f), cx + dp(6.5f), cy + dp(10f)), dp(1.8f), dp(1.8f), paint)
        paint.style = Paint.Style.STROKE; paint.strokeWidth = dp(2.2f); paint.strokeCap = Paint.Cap.ROUND
        val shackle = Path().apply {
            moveTo(cx - dp(4.5f), cy + dp(1f)); lineTo(cx - dp(4.5f), cy - dp(3f))
            cubicTo(cx - dp(4.5f), cy - dp(10f), cx + dp(4.5f), cy - dp(10f), cx + dp(4.5f), cy - dp(3f))
            if (locked) lineTo(cx + dp(4.5f), cy + dp(1f))
        }
        canvas.drawPath(shackle, paint); paint.style = Paint.Style.FILL
    }

    /**
     * A null value returns before any frame is drawn. The white frame is 2dp larger on each side
     * than the 26dp magenta one, so both can show together.
     */
    private fun drawGlyph(
        canvas: Canvas,
        value: Char?,
        cx: Float,
        cy: Float,
        magentaFrame: Boolean,
        whiteOverlap: Boolean
    ) {
        val glyph = value ?: return
        val rect = RectF(cx - dp(13f), cy - dp(13f), cx + dp(13f), cy + dp(13f))
        paint.style = Paint.Style.STROKE; paint.strokeWidth = dp(1.2f)
        if (whiteOverlap) {
            paint.color = Color.WHITE
            canvas.drawRoundRect(RectF(rect).apply { inset(-dp(2f), -dp(2f)) }, dp(2f), dp(2f), paint)
        }
        if (magentaFrame) {
            paint.color = Color.rgb(225, 29, 173)
            canvas.drawRoundRect(rect, dp(2f), dp(2f), paint)
        }
        paint.style = Paint.Style.FILL
        paint.typeface = Typeface.create("sans-serif", Typeface.BOLD); paint.textAlign = Paint.Align.CENTER
        paint.textSize = sp(19f); paint.color = elementColor(glyph)
        canvas.drawText(glyph.toString(), cx, baseline(cy, paint), paint)
    }

    /**
     * Any character not listed, including unexpected input, gets the blue default.
     */
    private fun elementColor(value: Char) = when (value) {
        '甲', '乙', '寅', '卯' -> Color.rgb(82, 205, 87)
        '丙', '丁', '巳', '午' -> Color.rgb(255, 78, 57)
        '戊', '己', '辰', '戌', '丑', '未' -> Color.rgb(214, 151, 79)
        '庚', '辛', '申', '酉' -> Color.WHITE
        else -> Color.rgb(85, 160, 255)
    }

    private fun drawCentered(canvas: Canvas, text: String, cy: Float, size: Float, color: Int) {
        paint.style = Paint.Style.FILL; paint.textAlign = Paint.Align.CENTER
        paint.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        paint.textSize = sp(size); paint.color = color
        // Centered on the full view width, not on the data columns.
        canvas.drawText(text, width / 2f, baseline(cy, paint), paint)
    }

    /**
     * Moves from the visual center down by half of ascent plus descent, where ascent is negative.
     * Example: ascent −18 and descent 5 put the baseline at center + 6.5.
     */
    private fun baseline(center: Float, p: Paint) = center - (p.ascent() + p.descent()) / 2f

    private fun dp(value: Float) = value * resources.displayMetrics.density

    /**
     * Uses scaledDensity, so text follows the user's font scale while dp sizes do not.
     */
    private fun sp(value: Float) = value * resources.displayMetrics.scaledDensity
}
