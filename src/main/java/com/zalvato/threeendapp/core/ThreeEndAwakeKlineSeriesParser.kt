/*
 * Builds the query path for an awake-kline series and turns the JSON reply into a checked
 * ThreeEndAwakeKlineSeries. requestPath cuts both bounds down to whole seconds, formats them as
 * instants and URL-encodes them. parse accepts a "series" wrapper or the bare object. It checks
 * keys, owner, level, window, package and profile version, then converts each point in order
 * through instant, number and pair. Every check the parser makes throws IllegalArgumentException
 * with a code string as its message.
 */
package com.zalvato.threeendapp.core

import java.net.URLEncoder
import java.time.Instant
import java.time.OffsetDateTime

import org.json.JSONArray
import org.json.JSONObject

object ThreeEndAwakeKlineSeriesParser {
    const val MAX_POINTS = 2_000
    const val PATH = "/api/three/awake-kline-series"
    private val REQUIRED = setOf(
        "level", "effectiveFrom", "effectiveUntil",
        "packageId", "profileVersion", "points"
    )
    fun requestPath(level: AwakeKlineLevel, fromMillis: Long, untilMillis: Long): String {
        require(untilMillis > fromMillis) { "awake_kline_request_range_invalid" }
        // floorMod rounds toward negative infinity, so 1500 becomes 1000 and -1500 becomes -2000;
        // the range check above runs on the untruncated values.
        val from = fromMillis - Math.floorMod(fromMillis, 1000L)
        val until = untilMillis - Math.floorMod(untilMillis, 1000L)
        fun iso(value: Long): String {
            return URLEncoder.encode(Instant.ofEpochMilli(value).toString(), "UTF-8")
        }
        return "$PATH?level=${level.wire}&from=${iso(from)}&until=${iso(until)}"
    }

    fun parse(
        response: JSONObject,
        expectedLevel: AwakeKlineLevel,
        expectedUserId: String,
    ): ThreeEndAwakeKlineSeries {
        val raw = response.optJSONObject("series") ?: response
        // Only key presence is checked here; a key holding JSON null passes and is rejected or
        // defaulted by the field checks below.
        require(raw.keys().asSequence().toSet().containsAll(REQUIRED)) { "awake_kline_fields_invalid" }
        // The owner check runs only when userId is present and non-null, and compares by object
        // equality, so a numeric userId never matches the expected string.
        if (raw.has("userId") && !raw.isNull("userId") && raw.opt("userId") != expectedUserId) {
            throw IllegalArgumentException("awake_kline_owner_mismatch")
        }
        val level = AwakeKlineLevel.fromWire((raw.opt("level") as? String).orEmpty())
        require(level == expectedLevel) { "awake_kline_level_mismatch" }
        val effectiveFrom = instant(raw, "effectiveFrom")
        val effectiveUntil = instant(raw, "effectiveUntil")
        require(effectiveUntil > effectiveFrom) { "awake_kline_window_invalid" }
        val packageId = raw.opt("packageId") as? String
        require(!packageId.isNullOrBlank()) { "awake_kline_package_invalid" }
        // Integer versions are accepted and turned into text, e.g. 7 becomes "7"; decimals,
        // booleans and blank strings are rejected.
        val profileVersion = when (val value = raw.opt("profileVersion")) {
            is String -> value.takeIf { it.isNotBlank() }
            is Int, is Long -> value.toString()
            else -> null
        }
        require(profileVersion != null) { "awake_kline_profile_version_invalid" }
        // An absent or null flag means the series was not downsampled; any other non-boolean type
        // is an error.
        val downsampled = when (val value = raw.opt("downsampled")) {
            null, JSONObject.NULL -> false
            is Boolean -> value
            else -> throw IllegalArgumentException("awake_kline_downsampled_invalid")
        }
        val array = raw.opt("points") as? JSONArray
            ?: throw IllegalArgumentException("awake_kline_points_invalid")
        require(array.length() <= MAX_POINTS) { "awake_kline_points_too_many" }
        // Starting at Long.MIN_VALUE lets the first point pass the order test. Later points must
        // be strictly later, so duplicate times are rejected, and every time must lie inside the
        // window, bounds included.
        var previous = Long.MIN_VALUE
        val points = List(array.length()) { index ->
            val item = array.optJSONObject(index) ?: throw IllegalArgumentException("awake_kline_point_invalid")
            val time = instant(item, "t")
            require(time > previous && time in effectiveFrom..effectiveUntil) {
                "awake_kline_point_order_invalid"
            }
            previous = time
            val label = item.opt("label") as? String ?: throw IllegalArgumentException("awake_kline_point_label_invalid")
            val segment = AwakeKlineLevel.fromWire((item.opt("segment") as? String).orEmpty())
                ?: throw IllegalArgumentException("awake_kline_point_segment_invalid")
            val (topDownGan, topDownZhi) = pair(item.opt("topDown"))
            val (deltaGan, deltaZhi) = pair(item.opt("delta"))
            AwakeKlinePoint(
                epochMillis = time, label = label,
                gan = number(item.opt("gan")), zhi = number(item.opt("zhi")),
                topDownGan = topDownGan, topDownZhi = topDownZhi,
                deltaGan = deltaGan, deltaZhi = deltaZhi, segment = segment
            )
        }
        return ThreeEndAwakeKlineSeries(
            level, effectiveFrom, effectiveUntil, packageId,
            profileVersion, points, downsampled
        )
    }

    private fun instant(value: JSONObject, key: String): Long {
        // The key becomes part of the error code, e.g. "t" gives awake_kline_t_invalid.
        // OffsetDateTime needs an explicit offset, so a timestamp without one fails.
        val raw = value.opt(key) as? String ?: throw IllegalArgumentException("awake_kline_${key}_invalid")
        return try {
            OffsetDateTime.parse(raw).toInstant().toEpochMilli()
        } catch (cause: Throwable) {
            throw IllegalArgumentException("awake_kline_${key}_invalid", cause)
        }
    }

    private fun number(value: Any?): Double? {
        if (value == null || value == JSONObject.NULL) return null
        require(value is Number) { "awake_kline_value_invalid" }
        // NaN and infinite values are rejected, so every non-null value returned is finite.
        return value.toDouble().also { require(it.isFinite()) { "awake_kline_value_invalid" } }
    }

    /**
     * A bare number fills both sides, e.g. 2.5 gives (2.5, 2.5); an object reads its gan and zhi
     * separately, each of which may be null.
     */
    private fun pair(value: Any?): Pair<Double?, Double?> = when (value) {
        null, JSONObject.NULL -> null to null
        is JSONObject -> number(value.opt("gan")) to number(value.opt("zhi"))
        is Number -> number(value).let { it to it }
        else -> throw IllegalArgumentException("awake_kline_pair_invalid")
    }
}
