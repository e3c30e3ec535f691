/*
 * Maps years to their sexagenary stem-branch pair and builds year choices, validation results and
 * parsed labels from that mapping. ganzhi is the shared core: optionsForGanzhi filters years by
 * it, validateSelectedYear checks a year against it before locating the pair in the 60-entry
 * cycle, and yearFromLabel rebuilds a label with it to confirm the input.
 */
package com.zalvato.threeendapp.core

object ThreeEndGanzhiYearOptions {
    const val MIN_YEAR = 1700
    const val MAX_YEAR = 2200
    const val AUTHORITY = "A483:ComprehensiveActivity.matchingGanzhiYears"

    // Wider range accepted when parsing year labels.
    const val LEGACY_MIN_YEAR = 1600
    const val LEGACY_MAX_YEAR = 2299

    private const val STEMS = "甲乙丙丁戊己庚辛壬癸"
    private const val BRANCHES = "子丑寅卯辰巳午未申酉戌亥"

    /**
     * Index i pairs stem i mod 10 with branch i mod 12, so index 0 is the pair that ganzhi gives
     * for 1984.
     */
    private val cycle: List<String> = List(60) { i ->
        "${STEMS[i % 10]}${BRANCHES[i % 12]}"
    }

    data class YearOption(val year: Int, val ganzhi: String) {
        val label: String
            get() = "$year（$ganzhi）"
    }

    data class ValidatedYear(
        val year: Int,
        val ganzhi: String,
        val xunStartYear: Int,
        val xunIndex: Int,
    ) {
        val label: String
            get() = "$year（$ganzhi）"
    }

    fun ganzhi(year: Int): String {
        // Year 1984 gives floorMod(1980, 10) = 0 and floorMod(1980, 12) = 0, so the first stem and
        // the first branch; floorMod keeps years below 4 non-negative.
        val stem = STEMS[Math.floorMod(year - 4, 10)]
        val branch = BRANCHES[Math.floorMod(year - 4, 12)]
        return "$stem$branch"
    }

    /**
     * Years run from newest to oldest, one every 60 years; a string that no year produces gives an
     * empty list.
     */
    fun optionsForGanzhi(targetGanzhi: String): List<YearOption> =
        (MAX_YEAR downTo MIN_YEAR)
            .asSequence()
            .filter { year -> ganzhi(year) == targetGanzhi }
            .map { year -> YearOption(year, targetGanzhi) }
            .toList()

    fun validateSelectedYear(selectedYear: Int, targetGanzhi: String): ValidatedYear? {
        if (selectedYear !in MIN_YEAR..MAX_YEAR || ganzhi(selectedYear) != targetGanzhi) {
            return null
        }
        // Example: 1990 gives cycle index 6, so xunIndex is 6 and xunStartYear is 1984.
        val xunIndex = cycle.indexOf(targetGanzhi).takeIf { it >= 0 } ?: return null
        return ValidatedYear(
            year = selectedYear,
            ganzhi = targetGanzhi,
            xunStartYear = selectedYear - (xunIndex % 10),
            xunIndex = xunIndex % 10,
        )
    }

    /**
     * Accepts 1600..2299, wider than MIN_YEAR..MAX_YEAR. The rebuilt-label comparison rejects a
     * pair that does not belong to the year, so a label with 1984 and any pair other than
     * ganzhi(1984) gives null.
     */
    fun yearFromLabel(value: String): Int? =
        Regex("""^(\d{4})（[甲乙丙丁戊己庚辛壬癸][子丑寅卯辰巳午未申酉戌亥]）$""")
            .matchEntire(value)
            ?.groupValues
            ?.getOrNull(1)
            ?.toIntOrNull()
            ?.takeIf { year -> year in LEGACY_MIN_YEAR..LEGACY_MAX_YEAR && "$year（${ganzhi(year)}）" == value }
}
