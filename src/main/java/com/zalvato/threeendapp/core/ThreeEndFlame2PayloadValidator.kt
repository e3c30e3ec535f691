/*
 * Checks the optional "flame2" block of a JSON payload against a fixed snapshot contract and stops
 * at the first broken rule by calling fail with a code naming that rule. validate hands the block
 * to validateFlame2, which requires an exact version and sixteen views, one for each pillar, mode
 * and axis combination. Each view goes through validateSnapshot, which checks field sets, text,
 * decimal strings, ratios and glyphs, then validateRings and validateZones for the arrays at fixed
 * positions. The six pillar strings must be identical across all sixteen views.
 */
package com.zalvato.threeendapp.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds only immutable lookup sets and one regex, so no call leaves state behind for the next.
 */
internal object ThreeEndFlame2PayloadValidator {
    private const val CONTRACT_VERSION = "flame2-snapshot-v1"
    /**
     * Allows an optional minus, an integer part without leading zeros and an optional fraction:
     * "-0.25" matches, while "01", "+1", ".5" and "1e3" do not.
     */
    private val DECIMAL = Regex("^-?(0|[1-9][0-9]*)(\\.[0-9]+)?$")

    // One snapshot is expected for every pillar, state mode and axis combination.
    internal val VIEW_KEYS = listOf("month", "day", "hour", "ke")
        .flatMap { pillar -> listOf("adjacent", "ke_chain").flatMap { mode ->
            listOf("stem", "branch").map { axis -> "$pillar|$mode|$axis" }
        } }.toSet()

    // The sixty stem-branch pairs of the sexagenary cycle.
    internal val LEGAL_GANZHI = (0 until 60).mapTo(HashSet()) { index ->
        "甲乙丙丁戊己庚辛壬癸"[index % 10].toString() + "子丑寅卯辰巳午未申酉戌亥"[index % 12]
    }

    /**
     * A payload with no "flame2" key passes untouched. A present value that is not an object, such
     * as null or an array, fails as flame2_fields_invalid.
     */
    fun validate(payload: JSONObject) {
        if (!payload.has("flame2")) return
        val flame2 = payload.optJSONObject("flame2") ?: fail("flame2_fields_invalid")
        validateFlame2(flame2)
    }

    fun validateFlame2(flame2: JSONObject) {
        if (keys(flame2) != FLAME2_FIELDS) fail("flame2_fields_invalid")
        if (string(flame2, "contractVersion", "flame2_contract_invalid") != CONTRACT_VERSION) fail("flame2_contract_invalid")
        val views = rawValue(flame2, "views", "flame2_views_invalid") as? JSONObject ?: fail("flame2_views_invalid")
        // Comparing whole key sets means a missing view and an extra view both fail here, before
        // any snapshot is read.
        if (keys(views) != VIEW_KEYS) fail("flame2_views_incomplete")
        // Holds the first snapshot's pillar list. Each later list is compared by List equality, so
        // the same pillars in a different order still fail.
        var pillars: List<String>? = null
        VIEW_KEYS.forEach { viewKey ->
            val parts = viewKey.split('|')
            val snapshot = views.optJSONObject(viewKey) ?: fail("flame2_snapshot_fields_invalid")
            // A key such as "day|ke_chain|branch" splits into pillar "day", mode "ke_chain" and
            // axis "branch".
            val nextPillars = validateSnapshot(snapshot, parts[0], parts[1], parts[2])
            if (pillars == null) {
                pillars = nextPillars
            } else if (pillars != nextPillars) {
                fail("flame2_pillars_mismatch")
            }
        }
    }

    private fun validateSnapshot(
        snapshot: JSONObject,
        pillar: String,
        mode: String,
        axis: String,
    ): List<String> {
        // An exact key-set match rejects unknown or missing fields before any value is inspected.
        if (keys(snapshot) != SNAPSHOT_FIELDS) fail("flame2_snapshot_fields_invalid")
        // Only a JSON boolean true passes; the string "true" or false fails.
        if (rawValue(snapshot, "ready", "flame2_snapshot_not_ready") != true) fail("flame2_snapshot_not_ready")
        // The selector codes must echo the view key, so a snapshot stored under another view's key
        // is rejected.
        if (string(snapshot, "selectedPillarCode", "flame2_selector_mismatch") != pillar ||
            string(snapshot, "stateModeCode", "flame2_selector_mismatch") != mode ||
            string(snapshot, "axisCode", "flame2_selector_mismatch") != axis
        ) {
            fail("flame2_selector_mismatch")
        }
        listOf(
            "selectedPillarLabel",
            "stateModeLabel",
            "axisLabel",
            "trueSolarTimeText",
            "timeDifferenceText",
            "locationText",
        ).forEach { key -> snapshot.requiredString(key) }
        // Only this field gets the larger 12,000-character limit; the other strings keep the 4,000
        // default.
        snapshot.requiredString("calculationDetails", maximum = 12_000)
        listOf("statusText", "birthLocationText", "changshengState").forEach { key ->
            snapshot.requiredString(key, allowBlank = true)
        }
        listOf("mainGlyph", "keStateGlyph").forEach { key -> snapshot.glyph(key) }
        // These numbers arrive as decimal strings, and JSON null is accepted for each of them.
        listOf(
            "mainOriginalValue",
            "mainStateValue",
            "keStateValue",
            "changshengPercent",
            "flameDrivingValue",
        ).forEach { key -> snapshot.decimal(key, nullable = true) }
        snapshot.ratio("flameEnergy")
        val pillars = rawValue(snapshot, "pillars", "flame2_pillars_invalid") as? JSONArray
            ?: fail("flame2_pillars_invalid")
        // Exactly six entries are required, and each must be a JSON string; a numeric entry fails
        // the cast.
        if (pillars.length() != 6) fail("flame2_pillars_invalid")
        val strings = (0 until pillars.length()).map { index ->
            pillars.get(index) as? String ?: fail("flame2_pillars_invalid")
        }
        // A legal pair joins stems[i % 10] with branches[i % 12]. For example, index 10 yields 甲戌,
        // and 甲丑 can never occur because both indexes always share i's parity.
        if (strings.any { it !in LEGAL_GANZHI }) fail("flame2_pillars_invalid")
        validateRings(rawValue(snapshot, "ringValues", "flame2_rings_invalid"))
        validateZones(rawValue(snapshot, "zones", "flame2_zones_invalid"))
        return strings
    }

    /**
     * Position i must carry code RING_CODES[i], so the four rings are order-sensitive.
     */
    private fun validateRings(raw: Any?) {
        val rings = raw as? JSONArray ?: fail("flame2_rings_invalid")
        if (rings.length() != RING_CODES.size) fail("flame2_rings_invalid")
        RING_CODES.forEachIndexed { index, code ->
            val ring = rings.optJSONObject(index) ?: fail("flame2_rings_invalid")
            if (keys(ring) != RING_FIELDS || string(ring, "code", "flame2_rings_invalid") != code) {
                fail("flame2_rings_invalid")
            }
            ring.requiredString("label")
            // The empty string is accepted here; any other value must be a legal stem-branch pair.
            ring.ganzhi("ganzhi", allowBlank = true)
            ring.glyph("glyph")
            ring.decimal("value", nullable = true)
            if (rawValue(ring, "frameSelected", "flame2_boolean_invalid") !is Boolean) fail("flame2_boolean_invalid")
            ring.requiredString("polarity", allowBlank = true)
            ring.requiredString("element", allowBlank = true)
        }
    }

    /**
     * Three zones are required, in the order year, month, day.
     */
    private fun validateZones(raw: Any?) {
        val zones = raw as? JSONArray ?: fail("flame2_zones_invalid")
        if (zones.length() != ZONE_CODES.size) fail("flame2_zones_invalid")
        ZONE_CODES.forEachIndexed { index, code ->
            val zone = zones.optJSONObject(index) ?: fail("flame2_zones_invalid")
            if (keys(zone) != ZONE_FIELDS || string(zone, "code", "flame2_zones_invalid") != code) {
                fail("flame2_zones_invalid")
            }
            zone.requiredString("label")
            zone.requiredString("evidence")
            zone.ganzhi("ganzhi", allowBlank = true)
            listOf("element", "lowerElement", "relativeLabel").forEach { key ->
                zone.requiredString(key, allowBlank = true)
            }
            zone.glyph("glyph")
            listOf("originalValue", "lowerValue").forEach { key ->
                zone.decimal(key, nullable = true)
            }
            listOf("originalRatio", "lowerRatio").forEach { key -> zone.ratio(key) }
            val direction = rawValue(zone, "lowerDirection", "flame2_direction_invalid")
            // The value must be an integral JSON number equal to -1 or 1. The double 1.0 fails the
            // type test, and a Long beyond Int range gives null from toIntOrNull and fails too.
            if ((direction !is Int && direction !is Long) || direction.toString().toIntOrNull() !in setOf(-1, 1)) {
                fail("flame2_direction_invalid")
            }
            if (rawValue(zone, "leftGreen", "flame2_boolean_invalid") !is Boolean ||
                rawValue(zone, "rightGreen", "flame2_boolean_invalid") !is Boolean
            ) {
                fail("flame2_boolean_invalid")
            }
            if (string(zone, "relativeIcon", "flame2_icon_invalid") !in ICONS) {
                fail("flame2_icon_invalid")
            }
        }
    }

    /**
     * length counts UTF-16 units against maximum. The blank check runs only when allowBlank is
     * false, so an allowed blank value can still be too long.
     */
    private fun JSONObject.requiredString(
        key: String,
        allowBlank: Boolean = false,
        maximum: Int = 4_000,
    ): String = string(this, key, "flame2_string_invalid").also { value ->
        if (value.length > maximum || (!allowBlank && value.isBlank())) {
            fail("flame2_string_invalid")
        }
    }

    /**
     * JSON null returns null only when nullable. Otherwise null fails the String cast, as do bare
     * JSON numbers.
     */
    internal fun JSONObject.decimal(key: String, nullable: Boolean): Double? {
        val raw = rawValue(this, key, "flame2_decimal_invalid")
        if (raw == JSONObject.NULL && nullable) return null
        val text = raw as? String ?: fail("flame2_decimal_invalid")
        if (!DECIMAL.matches(text)) fail("flame2_decimal_invalid")
        // The regex alone cannot bound magnitude: a string of 400 digits parses to Infinity and is
        // rejected on the next line.
        val parsed = text.toDoubleOrNull() ?: fail("flame2_decimal_invalid")
        if (parsed.isInfinite() || parsed.isNaN()) fail("flame2_decimal_invalid")
        return parsed
    }

    /**
     * The range is inclusive, so "0" and "1.0" pass and "1.01" fails.
     */
    internal fun JSONObject.ratio(key: String) {
        val value = decimal(key, nullable = false) ?: fail("flame2_ratio_invalid")
        if (value !in 0.0..1.0) fail("flame2_ratio_invalid")
    }

    /**
     * The value must be null or exactly one UTF-16 unit, so both the empty string and a
     * surrogate-pair emoji fail.
     */
    internal fun JSONObject.glyph(key: String) {
        val value = rawValue(this, key, "flame2_glyph_invalid")
        if (value != JSONObject.NULL && (value !is String || value.length != 1)) {
            fail("flame2_glyph_invalid")
        }
    }

    private fun JSONObject.ganzhi(key: String, allowBlank: Boolean) {
        val value = rawValue(this, key, "flame2_ganzhi_invalid") as? String ?: fail("flame2_ganzhi_invalid")
        // allowBlank admits only the empty string; a single space is neither empty nor a legal
        // pair and fails.
        if ((!allowBlank || value.isNotEmpty()) && value !in LEGAL_GANZHI) {
            fail("flame2_ganzhi_invalid")
        }
    }

    private val FLAME2_FIELDS = setOf("contractVersion", "views")
    /**
     * Every name here has a matching check in validateSnapshot, so adding a field means adding
     * both the name and its check.
     */
    private val SNAPSHOT_FIELDS = setOf(
        "ready",
        "statusText",
        "trueSolarTimeText",
        "timeDifferenceText",
        "locationText",
        "birthLocationText",
        "selectedPillarCode",
        "selectedPillarLabel",
        "stateModeCode",
        "stateModeLabel",
        "axisCode",
        "axisLabel",
        "mainGlyph",
        "mainOriginalValue",
        "mainStateValue",
        "keStateGlyph",
        "keStateValue",
        "changshengState",
        "changshengPercent",
        "ringValues",
        "zones",
        "flameDrivingValue",
        "flameEnergy",
        "calculationDetails",
        "pillars",
    )
    /**
     * Each of these eight fields is checked in validateRings.
     */
    private val RING_FIELDS = setOf(
        "code",
        "label",
        "ganzhi",
        "glyph",
        "value",
        "frameSelected",
        "polarity",
        "element",
    )
    private val ZONE_FIELDS = setOf(
        "code",
        "label",
        "ganzhi",
        "glyph",
        "element",
        "lowerElement",
        "originalValue",
        "originalRatio",
        "lowerValue",
        "lowerRatio",
        "lowerDirection",
        "leftGreen",
        "rightGreen",
        "relativeIcon",
        "relativeLabel",
        "evidence",
    )
    /**
     * The list order fixes each ring's required array index, for example "upper_seat" at index 2.
     */
    private val RING_CODES = listOf("upper_fixed", "lower_fixed", "upper_seat", "lower_seat")
    private val ZONE_CODES = listOf("year", "month", "day")
    /**
     * relativeIcon must be one of these exact strings, with "none" as the explicit empty choice.
     */
    private val ICONS = setOf("leaf", "flame", "money", "swords", "tech", "none")
}
