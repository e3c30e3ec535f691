/*
 * Layout and date helpers for the calendar screen, all computed per call with no stored state. The
 * sizing helpers scale text to fit a column, choose dp sizes from screen width and font scale, and
 * split a viewport into summary cells. The date helpers work as a chain: todayFromTrueSolar picks
 * the effective day, flowYearPillar and flowMonthBranch read pillars from the dynamic groups or
 * fall back to the timeline, and flowYear matches the year pillar against sexagenaryYear for this
 * year or the year before.
 */
package com.zalvato.threeendapp.ui

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.floor
import kotlin.math.min

/**
 * 日历界面共用的布局尺寸与日期判定。
 */
object DataCalendarLayoutPolicy {

    /**
     * Scales the text linearly so the sample fits inside the column minus padding on both sides,
     * capped at maxTextPx and floored at minTextPx; e.g. a 100px column with 5px padding and a
     * 120px sample at max 14 gives 14*90/120 = 10.5.
     */
    fun tableTextPx(
        columnPx: Float,
        maxTextPx: Float,
        sampleWidthAtMaxPx: () -> Float,
        paddingPx: Float,
        minTextPx: Float = 7f,
    ): Float {
        // Written as !(x > 0f) so that NaN is caught along with zero and negative widths.
        if (!(columnPx > 0f)) return maxTextPx
        val available = columnPx - paddingPx * 2f
        val sampleWidth = sampleWidthAtMaxPx()
        // A zero or NaN sample width returns the maximum size rather than dividing by it.
        if (!(sampleWidth > 0f)) return maxTextPx
        return min(maxTextPx, maxTextPx * available / sampleWidth)
            .coerceAtLeast(minTextPx)
    }

    /** 仅在最小宽度小于 360dp 的屏幕上返回 6dp 的边距。 */
    fun compactSideDp(smallestScreenWidthDp: Int): Int? =
        6.takeIf { smallestScreenWidthDp < 360 }

    /** 小屏或放大字号时使用较高的日历格，其余情况保持紧凑高度。 */
    fun dayCellHeightDp(fontScale: Float, smallestScreenWidthDp: Int): Float =
        if (fontScale > 1f || smallestScreenWidthDp < 392) 72f else 64f

    /** 先选最多三列，再把余宽分给列格。 */
    fun summaryCellPx(viewportPx: Float, minPx: Float): Int {
        if (!(viewportPx > 0f)) return minPx.toInt()
        // For example, viewport 500 and min 150 give floor(3.33) = 3 columns of 166px, while a
        // viewport of 100 floors to 0, is raised to 1, and gives 100.
        val visibleColumns = floor((viewportPx / minPx).toDouble())
            .toInt()
            .coerceIn(1, 3)
        return floor((viewportPx / visibleColumns).toDouble()).toInt()
    }

    /**
     * Parses the text as "yyyy-MM-dd HH:mm:ss". Null, blank or unparseable text falls back to
     * fallbackNow.
     */
    fun todayFromTrueSolar(trueSolarText: String?, fallbackNow: LocalDateTime): LocalDate {
        val solarTime = trueSolarText
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { raw ->
                runCatching { LocalDateTime.parse(raw, TRUE_SOLAR_FORMAT) }.getOrNull()
            }
            ?: fallbackNow
        // Times at 23:00 or later count as the next day, so 23:30 yields the following date and
        // 22:59 keeps the same one.
        val effectiveDate = if (solarTime.hour >= 23) {
            solarTime.plusDays(1)
        } else {
            solarTime
        }
        return effectiveDate.toLocalDate()
    }

    /**
     * Reads the second list entry and returns its second character only if that entry is exactly
     * two characters long, e.g. ["甲子","丙寅"] gives '寅'.
     */
    fun flowMonthBranch(dynamicPillars: List<String>?): Char? =
        dynamicPillars?.getOrNull(1)?.takeIf { it.length == 2 }?.getOrNull(1)

    /**
     * Returns null until the snapshot is ready. The dynamic group pillars are used only when
     * groupsReady is true, and the timeline is used when they are not ready or lack a valid entry.
     */
    fun flowMonthBranch(
        snapshotReady: Boolean,
        groupsReady: Boolean,
        dynamicGroupPillars: List<String>?,
        timelinePillars: List<String>?,
    ): Char? {
        if (!snapshotReady) return null
        val pillars = if (groupsReady) dynamicGroupPillars else null
        return flowMonthBranch(pillars) ?: flowMonthBranch(timelinePillars)
    }

    /** 优先使用动态分组中的流年柱，取不到时回退到时间线。 */
    fun flowYearPillar(
        snapshotReady: Boolean,
        groupsReady: Boolean,
        dynamicGroupPillars: List<String>?,
        timelinePillars: List<String>?,
    ): String? {
        if (!snapshotReady) return null
        return (if (groupsReady) {
            dynamicGroupPillars?.pillar()
        } else {
            null
        }) ?: timelinePillars?.pillar()
    }

    /**
     * First entry, accepted only when it is exactly two characters.
     */
    private fun List<String>.pillar(): String? =
        getOrNull(0)?.takeIf { it.length == 2 }

    /**
     * Returns the previous year only when the trimmed pillar matches its cycle name and not this
     * year's. Any missing, wrong-length or unmatched pillar gives today.year.
     */
    fun flowYear(today: LocalDate, yearPillar: String?): Int {
        val expected = yearPillar?.trim().orEmpty()
        if (expected.length != 2) return today.year
        return listOf(today.year, today.year - 1)
            .firstOrNull { sexagenaryYear(it) == expected }
            ?: today.year
    }

    /** 以公元 4 年为甲子推算六十甲子：1924=甲子。 */
    fun sexagenaryYear(year: Int): String {
        // floorMod keeps the cycle index in 0..59 even for years before 4; e.g. 2000 gives 1996
        // mod 60 = 16, stem 16%10 = 6 (庚) and branch 16%12 = 4 (辰).
        val cycle = Math.floorMod(year - 4, 60)
        return HEAVENLY_STEMS[cycle % 10].toString() +
            EARTHLY_BRANCHES[cycle % 12]
    }

    private val TRUE_SOLAR_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private const val HEAVENLY_STEMS = "甲乙丙丁戊己庚辛壬癸"
    private const val EARTHLY_BRANCHES = "子丑寅卯辰巳午未申酉戌亥"
}
