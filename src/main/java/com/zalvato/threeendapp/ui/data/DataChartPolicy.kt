/*
 * Gathers the stateless rules of the multi-level data chart. For ranges, defaultUnit picks a unit
 * from the selected levels, counts pass through clampCount or parseCount, and rangeBounds shifts a
 * zoned now by those counts into epoch-millisecond bounds. Label times combine labelZone,
 * parseTimeDifferenceSeconds and trueSolarLabelTime. Layout helpers derive panel and strip heights
 * from the screen height and the font constants, and choose ticks, value labels and grid lines
 * from the panel height and node step. encodeLevels and decodeLevels turn the level set into a
 * comma-separated string and back.
 */
package com.zalvato.threeendapp.ui.data

import com.zalvato.threeendapp.core.AwakeKlineLevel
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max

/**
 * 多层八字盘「数据模式」的纯策略对象。
 * 不持状态、不依赖 Android。
 */
object DataChartPolicy {

    const val PREFS = "c483_data_chart_v1"

    /** 默认前后各取的单位数。 */
    const val DEFAULT_COUNT = 3
    const val MIN_COUNT = 1
    const val MAX_COUNT = 99
    val QUICK_COUNTS = listOf(1, 3, 7, 30)

    /**
     * Defaults select every level, with 3 units on each side of now and a null last field.
     */
    val DEFAULT_SETTINGS = DataChartSettings(AwakeKlineLevel.entries.toSet(), DEFAULT_COUNT, DEFAULT_COUNT, null)

    /** 八字盘面板高度下限/上限,以及标题条的高度上限与内边距。 */
    const val PANEL_MIN_DP = 160f
    /**
     * Example: with a 700dp screen, panelHeightDp gives 168dp; with a 900dp screen, 216dp is
     * clamped to 200dp.
     */
    const val PANEL_MAX_DP = 200f
    /**
     * Example: the minimum strip need is 19dp, so on an 800dp screen the strip is 20.48dp, and on
     * a 600dp screen 15.36dp is raised to 19dp.
     */
    const val STRIP_MAX_DP = 22f
    const val STRIP_PAD_DP = 3f

    /** 显式钳位：count 夹入 [MIN_COUNT, MAX_COUNT]。 */
    fun clampCount(value: Int): Int = value.coerceIn(MIN_COUNT, MAX_COUNT)

    /** 去掉首尾空白后解析;非数字或超出 [MIN_COUNT, MAX_COUNT] 时返回 null。 */
    fun parseCount(text: String): Int? = text.trim().toIntOrNull()?.takeIf { it in MIN_COUNT..MAX_COUNT }

    /** 默认单位：有年取年，其次月，其次日，否则取小时。 */
    fun defaultUnit(levels: Set<AwakeKlineLevel>): AwakeKlineRangeUnit = when {
        AwakeKlineLevel.YEAR in levels -> AwakeKlineRangeUnit.YEAR
        AwakeKlineLevel.MONTH in levels -> AwakeKlineRangeUnit.MONTH
        AwakeKlineLevel.DAY in levels -> AwakeKlineRangeUnit.DAY
        else -> AwakeKlineRangeUnit.HOUR
    }

    /** 切换某层的选中状态;至少保留一层。 */
    fun toggleLevel(levels: Set<AwakeKlineLevel>, level: AwakeKlineLevel): Set<AwakeKlineLevel> {
        if (level in levels) {
            // Removing the sole selected level returns the set unchanged, and adding to an empty
            // set yields one level, so a non-empty input never becomes empty.
            if (levels.size <= 1) return levels
            return levels - level
        }
        return levels + level
    }

    /** 标签所用时区:时区 id 为空或无效时回退到 FALLBACK_ZONE。 */
    fun labelZone(locationZoneId: String?): ZoneId =
        locationZoneId?.takeIf(String::isNotBlank)
            ?.let { runCatching { ZoneId.of(it) }.getOrNull() }
            ?: FALLBACK_ZONE

    /**
     * Used whenever the id is null, blank or rejected by ZoneId.of.
     */
    val FALLBACK_ZONE: ZoneId = ZoneId.of("Asia/Shanghai")

    /**
     * 解析 `time_difference` 取值(形如 `+08:16:32` / `-00:05:10`)为秒差。
     * - 格式为 `{sign}{HH}:{MM}:{SS}`(正负号+两位小时+冒号+分+冒号+秒)。
     * - 小时为任意两位数字，分秒 00..59。
     * - 解析失败或 null 时返回 null。
     */
    private val TIME_DIFFERENCE = Regex("""([+-])(\d{2}):([0-5]\d):([0-5]\d)""")

    fun parseTimeDifferenceSeconds(text: String?): Long? {
        // matchEntire on the trimmed text means any extra characters fail the match, and a null
        // input becomes an empty string that cannot match.
        val m = TIME_DIFFERENCE.matchEntire(text?.trim().orEmpty()) ?: return null
        // Example: "-00:05:10" gives 0*3600 + 5*60 + 10 = 310, returned as -310; the largest
        // magnitude is 99:59:59, which is 359999 seconds.
        val base = m.groupValues[2].toLong() * 3600L +
            m.groupValues[3].toLong() * 60L +
            m.groupValues[4].toLong()
        return if (m.groupValues[1] == "-") -base else base
    }

    /**
     * 标签时刻 = 本地时间 + time_difference,再四舍五入到分钟。
     * time_difference 为 null 时不校正。
     */
    fun trueSolarLabelTime(
        epochMillis: Long,
        zone: ZoneId,
        timeDifferenceSeconds: Long?,
    ): LocalDateTime = Instant.ofEpochMilli(epochMillis).atZone(zone)
        .toLocalDateTime()
        .plusSeconds((timeDifferenceSeconds ?: 0L) + 30L)
        .truncatedTo(ChronoUnit.MINUTES)

    /**
     * 以 nowMillis 为中心，向前 before、向后 after 个单位(小时级每单位为 2 小时)。
     * 返回 (startMs, endMs)。
     */
    fun rangeBounds(
        nowMillis: Long,
        zone: ZoneId,
        before: Int,
        after: Int,
        unit: AwakeKlineRangeUnit,
    ): Pair<Long, Long> {
        // Both counts are clamped first, so a count of 0 becomes 1 and the range always spans at
        // least one unit on each side of now.
        val now = ZonedDateTime.ofInstant(Instant.ofEpochMilli(nowMillis), zone)
        val start = shift(unit, now, -clampCount(before).toLong())
        val end = shift(unit, now, clampCount(after).toLong())
        return start.toInstant().toEpochMilli() to end.toInstant().toEpochMilli()
    }

    private fun shift(unit: AwakeKlineRangeUnit, now: ZonedDateTime, count: Long): ZonedDateTime =
        when (unit) {
            AwakeKlineRangeUnit.YEAR -> now.plusYears(count)
            // plusMonths keeps a valid day, so March 31 shifted back one month lands on the last
            // day of February.
            AwakeKlineRangeUnit.MONTH -> now.plusMonths(count)
            AwakeKlineRangeUnit.DAY -> now.plusDays(count)
            // An HOUR unit is two hours wide, so before=3 with after=3 spans now minus 6h to now
            // plus 6h.
            AwakeKlineRangeUnit.HOUR -> now.plusHours(2L * count)
        }

    // ---- 单屏自适应尺寸纯函数 ----

    /** 盘高取屏高的 24%，夹在 [PANEL_MIN_DP, PANEL_MAX_DP] 内。 */
    fun panelHeightDp(screenHeightDp: Float): Float =
        (screenHeightDp * 0.24f).coerceIn(PANEL_MIN_DP, PANEL_MAX_DP)

    /** 标题字号 = 数值字号 × TITLE_TO_VALUE。 */
    fun titleTextDp(): Float = VALUE_TEXT_DP * TITLE_TO_VALUE

    /** 图例字号 = 数值字号 × LEGEND_TO_VALUE。 */
    fun legendTextDp(): Float = VALUE_TEXT_DP * LEGEND_TO_VALUE

    /** 标题条最小高度 = 标题字高 × 行高比 + 上下内边距。 */
    fun stripNeedDp(): Float = titleTextDp() * DataChartPolicy.LINE_HEIGHT_RATIO +
        STRIP_PAD_DP * 2

    /** 标题条文字：「X段｜X干/X支」，抽稀时追加「（抽稀）」。 */
    fun stripTitle(level: AwakeKlineLevel, downsampled: Boolean): String =
        "${level.label}段｜${level.label}干/${level.label}支" + if (downsampled) "（抽稀）" else ""

    /** 图例项：有向下序列时额外加「↓干」「↓支」。 */
    fun legendItems(hasTopDown: Boolean): List<String> =
        if (hasTopDown) listOf("干", "支", "↓干", "↓支") else listOf("干", "支")

    /** 标题条高 = max(最小需求, 屏高 2.56% 且不超过 STRIP_MAX_DP)。 */
    fun headerStripDp(screenHeightDp: Float): Float =
        max(stripNeedDp(), (screenHeightDp * 0.0256f).coerceAtMost(STRIP_MAX_DP))

    /** N 段(标题条+盘)总高，至少按一层计。 */
    fun contentHeightPx(levelCount: Int, panelPx: Int, stripPx: Int): Int =
        levelCount.coerceAtLeast(1) * (stripPx.coerceAtLeast(0) + panelPx)

    /** 字号比例与行高比：以数值字号为基准。 */
    const val TITLE_TO_VALUE = 1.6f
    /**
     * This is the base size: the title is 6.5 × 1.6 = 10.4dp, the legend is 6.5 × 1.15 = 7.475dp,
     * and the strip need is 10.4 × 1.25 + 2 × 3 = 19dp.
     */
    const val VALUE_TEXT_DP = 6.5f
    const val LEGEND_TO_VALUE = 1.15f
    const val LINE_HEIGHT_RATIO = 1.25f

    /** Y 轴刻度数随盘高增加：<100dp 取 3，<170dp 取 5，否则 7。 */
    fun yTickCount(panelHeightDp: Float): Int = when {
        // Heights returned by panelHeightDp lie in [160, 200], which yields 5 ticks below 170dp
        // and 7 from 170dp up; 3 ticks occur only for other heights passed in.
        panelHeightDp < 100f -> 3
        panelHeightDp < 170f -> 5
        else -> 7
    }

    /**
     * Y 轴标签：绝对值 <0.05 显示为 0。
     * step <1 时保留一位小数，否则取整。
     */
    fun yLabel(value: Double, step: Double): String {
        // Snapping near-zero values keeps small negatives from printing as "-0.0". Example: 2.46
        // with step 0.5 gives "2.5", and with step 2 gives "2". Locale.ROOT keeps the decimal
        // point a dot.
        val v = if (abs(value) < 0.05) 0.0 else value
        val r = Math.round(v)
        return if (abs(step) < 1.0) String.format(Locale.ROOT, "%.1f", v) else r.toString()
    }

    /** X 轴每隔多少个节点标一次标签，使标签间距不少于 26dp。 */
    fun labelEvery(stepDp: Float): Int =
        max(1, ceil(26.0 / stepDp.coerceAtLeast(1f)).toInt())

    /** 节点间距 ≥22dp 且盘高 ≥70dp 时才显示数值。 */
    fun showValues(stepDp: Float, panelHeightDp: Float): Boolean =
        stepDp >= 22f && panelHeightDp >= 70f

    /** 节点间距 ≥48dp 时显示节点网格线。 */
    fun showNodeGrid(stepDp: Float): Boolean =
        stepDp >= 48f

    /** 已选层级按枚举顺序编码为逗号分隔的 wire 串。 */
    internal fun encodeLevels(levels: Set<AwakeKlineLevel>): String =
        AwakeKlineLevel.entries.filter { it in levels }.joinToString(",") { it.wire }

    /**
     * Tokens are trimmed, unrecognized ones are dropped, and duplicates collapse in the set; a
     * null input, or one where no token maps to a level, yields null rather than an empty set.
     */
    internal fun decodeLevels(raw: String?): Set<AwakeKlineLevel>? =
        raw?.split(',')?.mapNotNull { AwakeKlineLevel.fromWire(it.trim()) }?.toSet()?.takeIf { it.isNotEmpty() }
}
