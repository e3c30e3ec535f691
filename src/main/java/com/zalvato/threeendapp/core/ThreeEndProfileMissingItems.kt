/*
 * Collects the profile items still unfilled, formats them into a banner line, and maps approximate
 * labels back to their base labels. compute emits labels in a fixed order, bannerText turns that
 * list into one line, and baseItem normalizes one entry of it.
 */
package com.zalvato.threeendapp.core

object ThreeEndProfileMissingItems {
    const val NAME = "姓名"
    const val GENDER = "性别"
    const val BIRTH_TIME = "出生时间"
    const val BIRTH_PLACE = "出生地"
    const val LONG_RESIDENCE = "地点（长期居住区）"
    const val BIRTH_TIME_APPROX = "出生时间（已勾不确定，选个大概值）"
    const val BIRTH_PLACE_APPROX = "出生地（已勾不确定，选个大概值）"
    const val UNCERTAIN_HINT = "（不记得可勾『不确定』）"
    const val UNSET_MARK = "未填"
    const val SUBMITTED_TEXT = "已提交，等待开通"

    // 可识别的出生时间来源
    private val timeSources = setOf("公历时间", "农历时间", "干支时间")

    fun compute(
        name: String,
        gender: String,
        timeSource: String,
        timeValue: String,
        birthPlace: String,
        longResidenceRequired: Boolean,
        longResidenceFilled: Boolean,
        birthTimeUncertain: Boolean = false,
        birthPlaceUncertain: Boolean = false,
        longResidenceUncertain: Boolean = false
    ): List<String> = buildList {
        if (name.isBlank()) add(NAME)
        if (gender.isBlank()) add(GENDER)
        // Time counts as missing when the trimmed source is not one of the three known sources,
        // even if a value is present.
        val timeMissing = timeSource.trim() !in timeSources || timeValue.isBlank()
        if (timeMissing) add(if (birthTimeUncertain) BIRTH_TIME_APPROX else BIRTH_TIME)
        if (birthPlace.isBlank()) add(if (birthPlaceUncertain) BIRTH_PLACE_APPROX else BIRTH_PLACE)
        // Unlike time and place, marking residence uncertain drops it from the list entirely.
        if (longResidenceRequired && !longResidenceFilled && !longResidenceUncertain) add(LONG_RESIDENCE)
    }

    /**
     * Returns null for an empty list; the hint is appended only when a plain time or place label
     * appears, not an approximate one.
     */
    fun bannerText(missing: List<String>): String? = missing
        .takeIf(List<String>::isNotEmpty)
        ?.let { "还缺 ${it.size} 项：${it.joinToString("、")}${if (BIRTH_TIME in it || BIRTH_PLACE in it) UNCERTAIN_HINT else ""}" }

    fun baseItem(missing: String): String = when (missing) {
        BIRTH_TIME_APPROX -> BIRTH_TIME
        BIRTH_PLACE_APPROX -> BIRTH_PLACE
        else -> missing
    }

}
