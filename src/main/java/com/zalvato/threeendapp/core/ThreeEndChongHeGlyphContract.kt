package com.zalvato.threeendapp.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * Contract for the 合 / 冲 flame2 glyph channel (contract `c483-chong-he-glyph-v1`), kept apart
 * from [ThreeEndChongGlyphContract].
 *
 * [parseResponse] parses the `/api/three/flame2/chong-he-glyphs` payload, and [select] chooses the
 * half-open interval covering `now`. [revisionFromStatus] reads the nullable
 * `chongHeGlyphRevision` from a status result; null when absent or invalid.
 */
object ThreeEndChongHeGlyphContract {

    const val PATH = "/api/three/flame2/chong-he-glyphs"
    const val CONTRACT_VERSION = "c483-chong-he-glyph-v1"
    const val STATUS_FIELD = "chongHeGlyphRevision"

    const val STATE_OFF = "off"

    /**
     * Exactly 16 lowercase hex digits; uppercase fails.
     */
    private val REVISION = Regex("^[0-9a-f]{16}$")

    // Plain sRGB colours for the 冲 and 合 relations.
    val CHONG_RGB = intArrayOf(0xef, 0x28, 0x30)
    val HE_RGB = intArrayOf(0x28, 0x6e, 0xef)

    const val CHONG = "冲"
    const val HE = "合"

    /** Normalized active interval. */
    data class Item(
        val startMillis: Long,
        val endMillis: Long,
        val glyph: String,
        val relation: String,
        val startLocal: String,
        val endLocal: String,
        val ruleIds: List<String>,
    )

    data class Response(
        val revision: String,
        val enabled: Boolean,
        val state: String,
        val switchVersion: Int,
        val items: List<Item>,
    )

    /** Nullable `chongHeGlyphRevision` from a status result; null unless a valid 16-hex value. */
    @JvmStatic
    fun revisionFromStatus(result: JSONObject): String? {
        /**
         * An explicit JSON null is treated the same as an absent field.
         */
        if (!result.has(STATUS_FIELD) || result.isNull(STATUS_FIELD)) return null
        return (result.opt(STATUS_FIELD) as? String)?.takeIf { REVISION.matches(it) }
    }

    /** Int or Long values greater than zero; null otherwise. */
    private fun positiveLong(value: Any?): Long? {
        val number = when (value) {
            is Int -> value.toLong()
            is Long -> value
            else -> null
        } ?: return null
        return number.takeIf { it > 0 }
    }

    /** Parse a payload; null on any contract break (exact version, no inference). */
    @JvmStatic
    fun parseResponse(raw: JSONObject): Response? {
        // Anything but this exact string fails, including a missing or non-string value.
        if (raw.opt("contractVersion") != CONTRACT_VERSION) return null
        val revision = (raw.opt("revision") as? String)?.takeIf { REVISION.matches(it) } ?: return null
        val enabled = raw.opt("enabled") as? Boolean ?: return null
        // A Long outside the Int range is rejected rather than truncated.
        val switchVersion = when (val v = raw.opt("switchVersion")) {
            is Int -> v
            is Long -> v.takeIf { it in 0..Int.MAX_VALUE }?.toInt()
            else -> null
        } ?: return null
        // A negative Int passes the when above, so it is rejected here.
        if (switchVersion < 0) return null
        val state = raw.opt("state") as? String ?: return null
        val itemsArray = raw.opt("items") as? JSONArray ?: return null
        val items = mutableListOf<Item>()
        for (index in 0 until itemsArray.length()) {
            // Malformed items are dropped one by one rather than failing the whole response.
            val item = itemsArray.optJSONObject(index) ?: continue
            val glyph = (item.opt("glyph") as? String)?.takeIf { ThreeEndChongGlyphContract.isGlyph(it) } ?: continue
            val relation = (item.opt("relation") as? String)?.takeIf { it == CHONG || it == HE } ?: continue
            // Only integral JSON numbers above zero pass, so doubles, strings and 0 are rejected.
            val start = positiveLong(item.opt("startMillis")) ?: continue
            val end = positiveLong(item.opt("endMillis")) ?: continue
            // Zero-length or reversed intervals could never match the half-open test in select.
            if (end <= start) continue
            items += Item(
                startMillis = start,
                endMillis = end,
                glyph = glyph,
                relation = relation,
                startLocal = item.opt("startLocal") as? String ?: "",
                endLocal = item.opt("endLocal") as? String ?: "",
                ruleIds = item.optJSONArray("ruleIds")?.let { ids ->
                    (0 until ids.length()).mapNotNull { ids.opt(it) as? String }
                } ?: emptyList(),
            )
        }
        return Response(revision, enabled, state, switchVersion, items)
    }

    /** Half-open interval covering [nowEpochMillis] with the latest start; null when none. */
    @JvmStatic
    fun select(items: Collection<Item>, nowEpochMillis: Long): Pick? {
        // Overlaps go to the latest start, and ties keep the earlier item. For [100,200) and
        // [150,300), now=180 picks the second; now=300 picks none. The glyph is rechecked because
        // callers may build items directly.
        val chosen = items
            .filter { nowEpochMillis >= it.startMillis && nowEpochMillis < it.endMillis }
            .filter { ThreeEndChongGlyphContract.isGlyph(it.glyph) }
            .maxByOrNull { it.startMillis }
            ?: return null
        return Pick(glyph = chosen.glyph, relation = chosen.relation)
    }

    @JvmStatic
    fun rgb(relation: String?): IntArray = if (relation == HE) HE_RGB else CHONG_RGB

    data class Pick(val glyph: String, val relation: String)
}
