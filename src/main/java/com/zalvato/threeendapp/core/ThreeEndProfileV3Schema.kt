/*
 * Checks a profile schema JSON object against one fixed expected shape: version and hash
 * constants, exact field lists, nested rule objects and numeric limits. firstMismatch runs the
 * checks in a fixed order and returns a short key naming the first section that differs, or null
 * when everything matches, and validate reduces that result to a boolean. The private lists hold
 * the expected arrays. Each exact* helper compares one nested object and rejects missing sections,
 * wrong values and, through its key-count check, extra keys.
 */
package com.zalvato.threeendapp.core

import org.json.JSONArray
import org.json.JSONObject

object ThreeEndProfileV3Schema {
    /**
     * Must equal schemaVersion exactly, so any other version, including every entry in
     * legacyReadableSchemas, makes firstMismatch fail.
     */
    const val VERSION = "distribution-profile-v5"
    /**
     * Compared as an exact string with schemaHash; nothing here computes it from the schema
     * contents.
     */
    const val HASH =
        "5518a0025b090b11b6b325ff957e652a1dd12dddf324fdbd351e28d69c019bcc"

    private val commonFields =
        listOf("姓名", "性别", "时间主源")
    /**
     * Expected as an object in which each of these names is a key mapped to itself.
     */
    private val timeSources =
        listOf("公历时间", "农历时间", "干支时间")
    /**
     * Twelve start hours two hours apart, beginning at 23; with 12 ke of 10 minutes each, every
     * slot spans the 120 minutes between starts.
     */
    private val lunarShichenStartHours =
        listOf(23, 1, 3, 5, 7, 9, 11, 13, 15, 17, 19, 21)
    private val ganzhiFields =
        listOf("哪一年")
    private val birthLocationFields =
        listOf("出生地")
    private val serverManagedFields =
        listOf("信息编号", "informationId", "informationNumber", "rowKey")
    /**
     * Only compared as an array, and it must appear in this order under removedV2UserFields.
     */
    private val removedV2UserFields = listOf(
        "真太阳时",
        "出生时区",
        "出生地点来源",
        "出生行政码",
        "出生地点",
        "出生省",
        "出生市",
        "出生区县",
        "出生纬度",
        "出生经度",
        "当前地点",
        "当前纬度",
        "当前经度",
        "当前时区",
        "当前地点来源",
        "干支对应年份",
        "年柱边界"
    )
    /**
     * Internal so other code in the module can read it; the schema must also repeat this list in
     * the same order.
     */
    internal val legacyReadableSchemas = listOf(
        "distribution-profile-v4",
        "distribution-profile-v3",
        "distribution-profile-v2",
        "user-key-value-v1",
        "user-key-value-v1-draft",
        "legacy-v0"
    )

    fun validate(schema: JSONObject): Boolean = firstMismatch(schema) == null

    /**
     * Returns the key of the first failing check, so a schema with several problems reports only
     * the earliest one; null means every check passed.
     */
    fun firstMismatch(schema: JSONObject): String? {
        // optString gives an empty string for a missing key, so has() is needed to tell a missing
        // version from a wrong one; for example user-key-value-v1 maps to legacyKeyValue, while
        // distribution-profile-v4 falls through to unexpected.
        val actualVersion = schema.optString("schemaVersion")
        if (actualVersion != VERSION) {
            return when {
                !schema.has("schemaVersion") -> "schemaVersion.missing"
                actualVersion ==
                    "distribution-profile-v2" ->
                    "schemaVersion.legacyV2"
                actualVersion.startsWith("user-key-value-") ->
                    "schemaVersion.legacyKeyValue"
                else -> "schemaVersion.unexpected"
            }
        }
        val actualHash = schema.optString("schemaHash")
        if (actualHash != HASH) {
            return if (schema.has("schemaHash")) {
                "schemaHash.unexpected"
            } else {
                "schemaHash.missing"
            }
        }
        // Presence alone fails here, whatever the value, and the same holds for activeYearBoundary
        // and readOnlyLegacyYearBoundary below.
        if (schema.has("protectedFields")) return "protectedFields"
        if (schema.optString("mode") != "distribution-profile") {
            return "mode"
        }
        if (schema.optString("encoding") !=
            "utf-8-json-object-string-values"
        ) {
            return "encoding"
        }
        // Arrays must match element by element in order, so a reordered but otherwise equal list
        // fails.
        if (!exactArray(schema.optJSONArray("commonFields"), commonFields)) {
            return "commonFields"
        }
        if (!exactTimeSources(schema.optJSONObject("timeSources"))) {
            return "timeSources"
        }
        // Defaulting to false makes a missing flag fail the check.
        if (!schema.optBoolean("sourceSpecificSubmission", false)) {
            return "sourceSpecificSubmission"
        }
        if (!exactArray(schema.optJSONArray("ganzhiFields"), ganzhiFields)) {
            return "ganzhiFields"
        }
        if (!exactArray(
                schema.optJSONArray("birthLocationFields"),
                birthLocationFields
            )
        ) return "birthLocationFields"
        if (!exactArray(
                schema.optJSONArray("serverManagedFields"),
                serverManagedFields
            )
        ) return "serverManagedFields"
        if (schema.optString("serverNumberPolicy") != "issued-once-never-user-submitted") {
            return "serverNumberPolicy"
        }
        if (schema.optString("directoryIdentity") != "opaque-row-key-not-visible-information-number") {
            return "directoryIdentity"
        }
        if (!exactArray(
                schema.optJSONArray("removedV2UserFields"),
                removedV2UserFields
            )
        ) return "removedV2UserFields"
        if (schema.has("activeYearBoundary")) return "activeYearBoundary"
        if (schema.has("readOnlyLegacyYearBoundary")) {
            return "readOnlyLegacyYearBoundary"
        }
        // Both strings are compared verbatim and the formula is never evaluated, so any change
        // must keep the text identical on both sides.
        if (schema.optString("yearMapping") !=
            "stem=(year-4)%10;branch=(year-4)%12;1984=甲子"
        ) {
            return "yearMapping"
        }
        if (schema.optString("yearLabelTemplate") !=
            "{year}（{ganzhi}）"
        ) {
            return "yearLabelTemplate"
        }
        if (!exactTimeInputRules(schema.optJSONObject("timeInputRules"))) return "timeInputRules"
        if (!exactGanzhiYearSelection(
                schema.optJSONObject("ganzhiYearSelection")
            )
        ) return "ganzhiYearSelection"
        if (!exactGanzhiResolution(
                schema.optJSONObject("ganzhiResolution")
            )
        ) return "ganzhiResolution"
        if (!exactLocationCatalog(schema.optJSONObject("locationCatalog"))) {
            return "locationCatalog"
        }
        if (!exactNormalizationPolicy(schema.optJSONObject("normalizationPolicy"))) {
            return "normalizationPolicy"
        }
        if (!exactResolutionPolicy(schema.optJSONObject("resolution"))) return "resolution"
        if (!exactArray(
                schema.optJSONArray("legacyReadableSchemas"),
                legacyReadableSchemas
            )
        ) return "legacyReadableSchemas"
        if (!exactSnapshotRules(schema.optJSONObject("snapshotRules"))) return "snapshotRules"
        // The -1 default can never equal a required limit, so a missing limit fails as well.
        if (schema.optInt("maxFields", -1) !=
            40
        ) {
            return "maxFields"
        }
        if (schema.optInt("maxFieldLength", -1) !=
            2000
        ) {
            return "maxFieldLength"
        }
        if (schema.optInt("maxProfileBytes", -1) !=
            65536
        ) {
            return "maxProfileBytes"
        }
        return null
    }

    /**
     * Fails on null, on a different length, or on any element whose string form differs at the
     * same index.
     */
    private fun exactArray(actual: JSONArray?, expected: List<String>) =
        actual != null && actual.length() == expected.size &&
            expected.indices.all { actual.optString(it) == expected[it] }

    /**
     * Equal length plus every expected key mapping to itself rules out extra keys.
     */
    private fun exactTimeSources(actual: JSONObject?) =
        actual != null && actual.length() == timeSources.size &&
            timeSources.all { actual.optString(it) == it }

    /**
     * Requires exactly the gregorian and lunar keys, with 4 and 8 keys inside them respectively,
     * so an added key at any level fails even when all listed values match.
     */
    private fun exactTimeInputRules(actual: JSONObject?): Boolean {
        if (actual == null || actual.length() != 2) return false
        val gregorian = actual.optJSONObject("gregorian") ?: return false
        val lunar = actual.optJSONObject("lunar") ?: return false
        val shichenStarts = lunar.optJSONArray("shichenStartHours") ?: return false
        return gregorian.length() == 4 &&
            gregorian.optString("inputFormat") == "yyyy-MM-dd HH:mm" &&
            gregorian.optString("canonicalFormat") ==
            "yyyy-MM-dd'T'HH:mm:00" &&
            gregorian.optInt("minimumYear", -1) == 1700 &&
            gregorian.optInt("maximumYear", -1) == 2100 &&
            lunar.length() == 8 &&
            lunar.optString("format") == "yyyy年[闰]月名日名 HH:mm" &&
            lunar.optInt("minimumYear", -1) == 1900 &&
            lunar.optInt("maximumYear", -1) == 2100 &&
            lunar.optString("monthDayAuthority") ==
            "A483:CalendarDisplayHelper+ICU-ChineseCalendar" &&
            lunar.optString("timeAxisAuthority") ==
            "A483:12-shichen-starts+12-ten-minute-ke" &&
            shichenStarts.length() == lunarShichenStartHours.size &&
            lunarShichenStartHours.indices.all {
                // Each start hour is read with a -1 default, so a missing or non-numeric entry
                // fails.
                shichenStarts.optInt(it, -1) == lunarShichenStartHours[it]
            } &&
            lunar.optInt("keCountPerShichen", -1) ==
            12 &&
            lunar.optInt("minutesPerKe", -1) ==
            10
    }

    /**
     * Exactly three keys; the catalog name and digest are matched as plain strings, and the entry
     * count must equal 2900 rather than merely reach it.
     */
    private fun exactLocationCatalog(actual: JSONObject?) =
        actual != null && actual.length() == 3 &&
            actual.optString("schema") == "china_locations_v2026_1" &&
            actual.optString("sha256") == "4ea481533834227c565d94c3349a3ac5ecbafe27851ad92a2b7a0f62efa6247e" &&
            actual.optInt("minimumEntries", -1) == 2900

    /**
     * Seven keys, each matched exactly; a 60-year recurrence means one stem-branch pair fits years
     * 60 apart, such as 1984 and 2044, within 1700 to 2200.
     */
    private fun exactGanzhiYearSelection(actual: JSONObject?) =
        actual != null && actual.length() == 7 &&
            actual.optString("authority") ==
            "A483:ComprehensiveActivity.matchingGanzhiYears" &&
            actual.optInt("minimumYear", -1) ==
            1700 &&
            actual.optInt("maximumYear", -1) ==
            2200 &&
            actual.optInt("recurrenceYears", -1) ==
            60 &&
            actual.optString("optionIdentity") ==
            "selectedYear" &&
            actual.optString("optionLabelTemplate") ==
            "{year}（{ganzhi}）" &&
            actual.optString("selectionMode") ==
            "explicit-matching-year-after-pillar-confirm"

    /**
     * Five string keys compared verbatim, so any wording change in these rule names on either side
     * fails validation.
     */
    private fun exactGanzhiResolution(actual: JSONObject?) =
        actual != null && actual.length() == 5 &&
            actual.optString("authority") ==
            "A483:GanzhiTimeEngine.derive(raw-true-solar)" &&
            actual.optString("ziHourBoundary") ==
            "true-solar-23:00" &&
            actual.optString("yearPillarRule") ==
            "A483:GanzhiTimeEngine.yearGanzhi-after-adjustForZiHour" &&
            actual.optString("monthPillarRule") ==
            "A483:GanzhiTimeEngine.solarMonthRanges" &&
            actual.optString("candidateSearchAuthority") ==
            "A483:ComprehensiveActivity.searchGanzhiCandidates+GanzhiTimeEngine.solarMonthRanges"

    /**
     * Exactly three keys: deterministicOnly must be true, the neverChanges names must match in
     * order, and ambiguousInput must carry the fixed value.
     */
    private fun exactNormalizationPolicy(actual: JSONObject?): Boolean {
        val neverChanges = listOf("姓名事实", "性别意图", "出生事实", "时间主源")
        return actual != null && actual.length() == 3 &&
            actual.optBoolean("deterministicOnly", false) &&
            exactArray(actual.optJSONArray("neverChanges"), neverChanges) &&
            actual.optString("ambiguousInput") == "requires-user-confirmation"
    }

    /**
     * Four keys, and displaySets must list gregorian, lunar and ganzhi in that order.
     */
    private fun exactResolutionPolicy(actual: JSONObject?) =
        actual != null && actual.length() == 4 &&
            actual.optString("rawFact") == "single-selected-time-source-only" &&
            exactArray(
                actual.optJSONArray("displaySets"),
                listOf("gregorian", "lunar", "ganzhi")
            ) &&
            actual.optString("derivedValues") == "read-only-server-result" &&
            actual.optString("authority") == "server-approved-engine-only"

    /**
     * Four keys: the three flags must be true, and automaticMigration must be present and read as
     * false.
     */
    private fun exactSnapshotRules(actual: JSONObject?) =
        actual != null && actual.length() == 4 &&
            actual.optBoolean("immutableRevision", false) &&
            actual.optBoolean("contentHashRequired", false) &&
            actual.optBoolean("migrationCreatesNewRevision", false) &&
            actual.has("automaticMigration") &&
            !actual.optBoolean("automaticMigration", true)
}
