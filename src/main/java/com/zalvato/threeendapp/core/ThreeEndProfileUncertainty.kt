/*
 * Turns a profile-uncertainty server response into a View of per-field uncertain flags and
 * supplement texts, builds the report request body, and formats profile items and birth dates for
 * display. parse returns UNKNOWN when the response is null, lacks ok=true, or has no "uncertain"
 * object; otherwise every key in FIELDS gets a flag and a supplement entry. reportBody writes
 * either every field or only the two legacy ones. After needsLegacyRetry matches a rejection,
 * droppedByLegacy lists the checked fields the legacy body would omit.
 */
package com.zalvato.threeendapp.core

import org.json.JSONException
import org.json.JSONObject

object ThreeEndProfileUncertainty {
    const val STATE_AWAITING = "awaiting_supplement"
    const val AWAITING_TEXT = "待编辑端补充"
    const val CHECK_LABEL = "不记得／不确定"
    const val MARK_UNCERTAIN = "不确定"
    const val MARK_SUPPLEMENTED = "工作人员补充"

    const val BIRTH_TIME = "birthTime"
    const val BIRTH_PLACE = "birthPlace"

    const val BIRTH_YEAR = "birthYear"
    const val BIRTH_MONTH = "birthMonth"
    const val BIRTH_DAY = "birthDay"
    const val LOCATION = "location"

    /** 旧版请求体只含这两个字段，见 [needsLegacyRetry]。 */
    val LEGACY_FIELDS: List<String> = listOf(BIRTH_TIME, BIRTH_PLACE)

    /** 全部字段顺序：出生年/月/日 + 时间 + 出生地 + 地点。 */
    val FIELDS: List<String> =
        listOf(BIRTH_YEAR, BIRTH_MONTH, BIRTH_DAY, BIRTH_TIME, BIRTH_PLACE, LOCATION)

    val LABELS: Map<String, String> = mapOf(
        BIRTH_YEAR to "出生年",
        BIRTH_MONTH to "出生月",
        BIRTH_DAY to "出生日",
        BIRTH_TIME to "出生时间",
        BIRTH_PLACE to "出生地",
        LOCATION to "地点",
    )

    /**
     * Snapshot of one parsed response; when built by parse, both maps hold exactly the keys in
     * FIELDS.
     */
    data class View(
        val serverReady: Boolean,
        val infoRevision: Int,
        val uncertain: Map<String, Boolean>,
        val supplements: Map<String, String?>,
        val state: String,
    ) {
        val awaitingSupplement: Boolean
            get() = state == STATE_AWAITING

        // A missing key or a null value counts as certain.
        fun isUncertain(field: String): Boolean = uncertain[field] == true

        fun supplement(field: String): String? = supplements[field]

        // 出生时间与出生地的快捷访问
        val birthTimeUncertain: Boolean
            get() = isUncertain(BIRTH_TIME)
        val birthPlaceUncertain: Boolean
            get() = isUncertain(BIRTH_PLACE)
        val birthTimeSupplement: String?
            get() = supplement(BIRTH_TIME)
        val birthPlaceSupplement: String?
            get() = supplement(BIRTH_PLACE)
    }

    /**
     * serverReady=false is what tells this fallback apart from a successfully parsed response.
     */
    val UNKNOWN = View(
        serverReady = false,
        infoRevision = 0,
        uncertain = emptyMap(),
        supplements = emptyMap(),
        state = "none",
    )

    fun parse(response: JSONObject?): View {
        val body = response ?: return UNKNOWN
        if (!body.optBoolean("ok", false)) return UNKNOWN
        // Even with ok=true, a body without an "uncertain" object is treated as unusable.
        val uncertain = body.optJSONObject("uncertain") ?: return UNKNOWN
        val supplements = body.optJSONObject("supplements")
        fun parseSupplement(field: String): String? {
            val item = supplements?.optJSONObject(field) ?: return null
            val text = item.optString("displayText").trim()
            // Blank or missing displayText becomes null, so a non-null supplement from parse is
            // never blank.
            return text.ifEmpty { null }
        }
        return View(
            serverReady = true,
            infoRevision = body.optInt("infoRevision", 0),
            uncertain = FIELDS.associateWith { field -> uncertain.optBoolean(field, false) },
            supplements = FIELDS.associateWith { field -> parseSupplement(field) },
            state = body.optString("state", "none"),
        )
    }

    /**
     * 请求体：[extended] 为 true 时写入全部 [FIELDS]，否则只写 [LEGACY_FIELDS]。
     */
    @Throws(JSONException::class)
    fun reportBody(
        infoRevision: Int,
        flags: Map<String, Boolean>,
        extended: Boolean,
    ): JSONObject {
        val body = JSONObject().put("infoRevision", infoRevision)
        // Every selected field is written explicitly; a flag missing from the map is sent as
        // false.
        for (field in (if (extended) FIELDS else LEGACY_FIELDS)) {
            body.put(field, flags[field] == true)
        }
        return body
    }

    /**
     * 服务端以 HTTP 400 profile_uncertainty_request_invalid 拒绝完整请求体时，
     * 需改用 [LEGACY_FIELDS] 重发。
     */
    fun needsLegacyRetry(error: Throwable): Boolean =
        error is com.zalvato.threeendapp.core.ThreeEndApiException &&
            error.statusCode == 400 && (error.message ?: "") == "profile_uncertainty_request_invalid"

    /** 旧版请求体不含、却被勾选为不确定的字段。 */
    fun droppedByLegacy(flags: Map<String, Boolean>): List<String> =
        FIELDS.filter { it !in LEGACY_FIELDS && flags[it] == true }

    /**
     * Returns the display text and its mark; a non-null supplement wins over the uncertain flag.
     * Example: item("", true, null) gives ("未填", MARK_UNCERTAIN).
     */
    fun item(original: String, uncertain: Boolean, supplement: String?): Pair<String, String?> {
        supplement?.let { return it to MARK_SUPPLEMENTED }
        val text = original.trim().ifEmpty { "未填" }
        if (uncertain) return text to MARK_UNCERTAIN
        return text to null
    }

    /** 干支年月日文本，可带「哪一年」的四位年份前缀；无法解析时返回空串。 */
    fun ganzhiDateText(content: JSONObject): String {
        // Example: "甲子年 乙丑月 丙寅日" with 哪一年 "1984年" yields "1984 甲子年 乙丑月 丙寅日"; without a leading
        // four-digit year, only the pillars are returned.
        val m = GANZHI_DATE.find(content.optString("干支时间")) ?: return ""
        val year = Regex("^(\\d{4})").find(content.optString("哪一年").trim())
            ?.groupValues?.get(1).orEmpty()
        val pillars = "${m.groupValues[1]}年 ${m.groupValues[2]}月 ${m.groupValues[3]}日"
        return if (year.isEmpty()) pillars else "$year $pillars"
    }

    /** 出生日优先级：农历 → 干支 → 公历 → 农历 → 空串。 */
    fun birthDateText(content: JSONObject?): String {
        if (content == null) return ""
        val lunar = content.optString("农历时间").trim()
        // A lunar primary source with empty lunar text falls through to the later checks.
        if (content.optString("时间主源") == "农历时间" && lunar.isNotEmpty()) return lunarDateText(lunar)
        // No fallback here: if the ganzhi text does not parse, the result is "".
        if (content.optString("时间主源") == "干支时间") return ganzhiDateText(content)
        val gregorian = content.optString("公历时间").trim()
        Regex("^(\\d{4})-(\\d{1,2})-(\\d{1,2})").find(gregorian)?.let {
            // toInt drops leading zeros: "2001-03-05 08:00" becomes "2001年3月5日".
            return "${it.groupValues[1]}年${it.groupValues[2].toInt()}月${it.groupValues[3].toInt()}日"
        }
        if (lunar.isNotEmpty()) return lunarDateText(lunar)
        return ""
    }

    /**
     * Removes only a trailing H:MM or HH:MM[:SS] time, for example "正月初五 08:30" becomes "正月初五".
     */
    private fun lunarDateText(lunar: String): String =
        lunar.replace(Regex("\\s*\\d{1,2}:\\d{2}(:\\d{2})?$"), "").trim()

    /**
     * find searches anywhere in the text, so surrounding characters are allowed; each pair must be
     * directly followed by 年, 月 or 日.
     */
    private val GANZHI_DATE = Regex(
        "([甲乙丙丁戊己庚辛壬癸][子丑寅卯辰巳午未申酉戌亥])年\\s*" +
            "([甲乙丙丁戊己庚辛壬癸][子丑寅卯辰巳午未申酉戌亥])月\\s*" +
            "([甲乙丙丁戊己庚辛壬癸][子丑寅卯辰巳午未申酉戌亥])日",
    )
}
