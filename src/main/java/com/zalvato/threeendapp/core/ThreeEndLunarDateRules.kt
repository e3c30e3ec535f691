package com.zalvato.threeendapp.core

import android.icu.util.ChineseCalendar
import android.icu.util.TimeZone
import java.util.Locale

/**
 * Lunar picker rules of the profile schema (timeInputRules.lunar): years 1900 to 2100, the months
 * and month lengths of ICU's Chinese calendar, twelve shichen starting 23:00, 01:00 … 21:00, and
 * twelve ke of ten minutes each. Text form: "yyyy年[闰]月名日名 HH:mm", e.g. "1984年正月初一 08:00".
 */
object ThreeEndLunarDateRules {
    const val MIN_YEAR = 1900
    const val MAX_YEAR = 2100
    const val KE_COUNT = 12
    const val MINUTES_PER_KE = 10
    val SHICHEN_START_HOURS = listOf(23, 1, 3, 5, 7, 9, 11, 13, 15, 17, 19, 21)
    val SHICHEN_LABELS: List<String> = "子丑寅卯辰巳午未申酉戌亥".map { "${it}时" }

    private val MONTH_NAMES = listOf("正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊")
    private val TEXT = Regex("^(\\d{4})年(闰?)(正|二|三|四|五|六|七|八|九|十|冬|腊)月(\\S{2}) (\\d{2}):(\\d{2})$")

    /** One month of a lunar year; [monthNumber] is 1 to 12. */
    data class MonthOption(val monthNumber: Int, val isLeap: Boolean) {
        val label: String get() = (if (isLeap) "闰" else "") + MONTH_NAMES[monthNumber - 1] + "月"
    }

    /** A picked lunar date and time, as the picker's spinner positions read it. */
    data class LunarPick(val year: Int, val month: MonthOption, val day: Int, val shichen: Int, val ke: Int)

    val years: List<Int> = (MIN_YEAR..MAX_YEAR).toList()

    fun dayLabel(day: Int): String = when {
        day <= 10 -> "初" + "一二三四五六七八九十"[day - 1]
        day < 20 -> "十" + "一二三四五六七八九"[day - 11]
        day == 20 -> "二十"
        day < 30 -> "廿" + "一二三四五六七八九"[day - 21]
        else -> "三十"
    }

    fun keLabel(ke: Int): String = "${ke + 1}刻"

    /** The months of lunar [year] in order, a leap month right after the month it repeats. */
    fun months(year: Int): List<MonthOption> {
        val calendar = calendar(year, MonthOption(1, false), 1)
        val extendedYear = calendar.get(ChineseCalendar.EXTENDED_YEAR)
        val months = mutableListOf<MonthOption>()
        while (calendar.get(ChineseCalendar.EXTENDED_YEAR) == extendedYear) {
            months += MonthOption(calendar.get(ChineseCalendar.MONTH) + 1, calendar.get(ChineseCalendar.IS_LEAP_MONTH) == 1)
            calendar.add(ChineseCalendar.MONTH, 1)
        }
        return months
    }

    /** 29 or 30. */
    fun dayCount(year: Int, month: MonthOption): Int =
        calendar(year, month, 1).getActualMaximum(ChineseCalendar.DAY_OF_MONTH)

    fun format(pick: LunarPick): String {
        val minutes = (SHICHEN_START_HOURS[pick.shichen] * 60 + pick.ke * MINUTES_PER_KE) % (24 * 60)
        return "%d年%s%s %02d:%02d".format(Locale.ROOT, pick.year, pick.month.label, dayLabel(pick.day), minutes / 60, minutes % 60)
    }

    /** The pick a text of [format] stands for, or null when it is not one. */
    fun parse(text: String): LunarPick? {
        val match = TEXT.matchEntire(text.trim()) ?: return null
        val (year, leap, month, day, hour, minute) = match.destructured
        val dayNumber = (1..30).firstOrNull { dayLabel(it) == day } ?: return null
        // Minutes since 23:00 give the shichen (120 minutes each) and the ke (10 minutes each).
        val sinceZi = Math.floorMod(hour.toInt() * 60 + minute.toInt() - 23 * 60, 24 * 60)
        return LunarPick(year.toInt(), MonthOption(MONTH_NAMES.indexOf(month) + 1, leap.isNotEmpty()), dayNumber, sinceZi / 120, sinceZi % 120 / MINUTES_PER_KE)
    }

    private fun calendar(year: Int, month: MonthOption, day: Int): ChineseCalendar =
        ChineseCalendar(TimeZone.getTimeZone("Asia/Shanghai")).apply {
            clear()
            // The Chinese era count starts 2637 years before the common era's year 1.
            set(ChineseCalendar.EXTENDED_YEAR, year + 2637)
            set(ChineseCalendar.MONTH, month.monthNumber - 1)
            set(ChineseCalendar.IS_LEAP_MONTH, if (month.isLeap) 1 else 0)
            set(ChineseCalendar.DAY_OF_MONTH, day)
        }
}
