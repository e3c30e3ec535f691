package com.zalvato.threeendapp.core

import java.time.Duration
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

object ThreeEndChongGlyphContract {
    const val CONTRACT_VERSION = "c483-chong-glyph-v1"
    const val PATH = "/api/three/flame2/chong-glyphs"
    const val RECEIPT_PATH = "/api/three/flame2/chong-glyph-receipt"
    const val STATUS_FIELD = "chongGlyphRevision"
    const val GLYPHS = "甲乙丙丁戊己庚辛壬癸子丑寅卯辰巳午未申酉戌亥"

    const val WINDOW_MINUTES = 1440L
    const val RETAIN_HOURS = 25L
    const val ZONE_SLACK_HOURS = 26L
    /** State retention in milliseconds, ZONE_SLACK_HOURS long. */
    const val STATE_RETAIN_MILLIS = ZONE_SLACK_HOURS * 3_600_000L
    /** The state values a delivery's ledger fact can take. */
    object LedgerState {
        const val SCHEDULED = "scheduled"
        const val DELIVERING = "delivering"
        const val DELIVERED = "delivered"
        const val ACKNOWLEDGED = "acknowledged"
        const val WATCH = "watch"
    }

    /** The ledger states in which a delivery's glyph may show. */
    val SHOWING_STATES: Set<String> = setOf(
        LedgerState.DELIVERING,
        LedgerState.DELIVERED,
        LedgerState.ACKNOWLEDGED,
        LedgerState.WATCH,
    )

    /**
     * A revision is exactly 16 lowercase hex digits; a malformed or absent revision is
     * normalized to null.
     */
    private val REVISION = Regex("^[0-9a-f]{16}$")

    @JvmStatic
    fun revisionFromStatus(result: JSONObject): String? =
        if (result.has(STATUS_FIELD) && !result.isNull(STATUS_FIELD)) {
            (result.opt(STATUS_FIELD) as? String)?.takeIf { REVISION.matches(it) }
        } else {
            null
        }

    /**
     * The length check keeps multi-character substrings of GLYPHS from passing.
     */
    fun isGlyph(value: String): Boolean = value.length == 1 && GLYPHS.contains(value)

    data class Item(
        val eventId: String,
        val targetLocal: LocalDateTime,
        val effectUntil: String,
        val glyph: String,
        val ruleIds: List<String>,
    )

    data class Response(
        val revision: String,
        val enabled: Boolean,
        val settingVersion: Int,
        val packageId: String,
        val items: List<Item>,
    )

    /**
     * The pattern has no seconds or offset, so a value carrying either fails and yields null.
     */
    fun parseTargetLocal(raw: String): LocalDateTime? = try {
        LocalDateTime.parse(raw, TARGET_LOCAL)
    } catch (_: Throwable) {
        null
    }

    fun formatTargetLocal(value: LocalDateTime): String = value.format(TARGET_LOCAL)

    private val TARGET_LOCAL: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")

    @JvmStatic
    fun parseResponse(raw: JSONObject): Response? {
        if (raw.optString("contractVersion") != CONTRACT_VERSION) return null
        // The revision must be a JSON string; a numeric revision rejects the response.
        val revision = (raw.opt("revision") as? String)
            ?.takeIf { REVISION.matches(it) } ?: return null
        val enabled = raw.opt("enabled") as? Boolean ?: return null
        // Only integral JSON numbers are accepted. A Long outside the Int range and a fractional
        // value both reject the response.
        val settingVersion = when (val value = raw.opt("settingVersion")) {
            is Int -> value
            is Long -> value.takeIf { it in 0..Int.MAX_VALUE }?.toInt()
            else -> null
        } ?: return null
        // Catches a negative value that arrived as an Int.
        if (settingVersion < 0) return null
        // A missing items array yields a response with no items rather than a rejection.
        val rawItems = raw.optJSONArray("items") ?: JSONArray()
        val items = buildList {
            for (index in 0 until rawItems.length()) {
                // Each continue in this block drops only the current entry. This covers non-object
                // entries, a blank or missing eventId, an unparsable targetLocal and a bad glyph.
                val entry = rawItems.optJSONObject(index) ?: continue
                add(
                    Item(
                        eventId = (entry.opt("eventId") as? String)?.takeIf { it.isNotBlank() }
                            ?: continue,
                        targetLocal = (entry.opt("targetLocal") as? String)
                            ?.let { parseTargetLocal(it) } ?: continue,
                        effectUntil = entry.opt("effectUntil") as? String ?: "",
                        glyph = (entry.opt("glyph") as? String)
                            ?.takeIf { isGlyph(it) } ?: continue,
                        ruleIds = entry.optJSONArray("ruleIds")?.let { array ->
                            (0 until array.length()).mapNotNull { array.opt(it) as? String }
                        } ?: emptyList(),
                    ),
                )
            }
        }
        return Response(
            revision = revision,
            enabled = enabled,
            settingVersion = settingVersion,
            packageId = raw.optString("packageId"),
            items = items,
        )
    }

    /**
     * Select the glyph one board frame shows: among the deliveries in the window, the one with
     * the latest target wins. States outside [SHOWING_STATES] or a missing state drop out, and
     * an entry with a malformed glyph is skipped. Returns an empty string when nothing shows.
     */
    @JvmStatic
    fun selectGlyph(
        items: Collection<Item>,
        states: Map<String, String>,
        nowLocal: LocalDateTime,
    ): String {
        var bestTarget: LocalDateTime? = null
        var glyph = ""
        for (item in items) {
            val state = states[item.eventId] ?: continue
            if (state !in SHOWING_STATES) continue
            // Only targets from the last WINDOW_MINUTES up to now count.
            val age = Duration.between(item.targetLocal, nowLocal).toMinutes()
            // Both bounds are inclusive: a target exactly WINDOW_MINUTES (24 h) before now still
            // shows.
            if (age !in 0..WINDOW_MINUTES) continue
            // Ties keep the earlier payload entry.
            if (isGlyph(item.glyph) && (bestTarget == null || item.targetLocal.isAfter(bestTarget))) {
                bestTarget = item.targetLocal
                glyph = item.glyph
            }
        }
        return glyph
    }

    /**
     * One ledger fact reduced to what the board can use: the state and the promised moment as
     * epoch milliseconds. A null moment means the stored promise was unreadable; such a fact
     * never makes a glyph show.
     */
    data class LedgerMark(
        val state: String,
        val targetAtMillis: Long?,
    )

    /**
     * [selectGlyph]'s twin working on epoch instants: the window is an epoch comparison against
     * now. Ties and eligibility follow the same rules.
     */
    @JvmStatic
    fun selectGlyphAt(
        items: Collection<Item>,
        marks: Map<String, LedgerMark>,
        nowEpochMillis: Long,
    ): String {
        var bestTarget: Long? = null
        var glyph = ""
        for (item in items) {
            val mark = marks[item.eventId] ?: continue
            if (mark.state !in SHOWING_STATES) continue
            // A fact with an unreadable promise never shows, whatever its state.
            val targetAt = mark.targetAtMillis ?: continue
            // toMinutes truncates toward zero. A target 30 000 ms after now gives age 0 and still
            // counts, and an age of 1440 min 59 s also counts.
            val age = Duration.ofMillis(nowEpochMillis - targetAt).toMinutes()
            if (age !in 0..WINDOW_MINUTES) continue
            // The strict comparison keeps the earlier entry when two targets are equal.
            if (isGlyph(item.glyph) && (bestTarget == null || targetAt > bestTarget)) {
                bestTarget = targetAt
                glyph = item.glyph
            }
        }
        return glyph
    }

    /**
     * Selects the glyph for a frame rendered at [frameEpochMillis]. A scheduled fact whose
     * target is still after now but not after the frame instant is treated as delivered.
     */
    @JvmStatic
    fun selectGlyphForFrame(
        items: Collection<Item>,
        marks: Map<String, LedgerMark>,
        frameEpochMillis: Long,
        nowEpochMillis: Long,
    ): String {
        // A frame may be rendered ahead of now. A scheduled fact whose target falls in (now,
        // frame] is shown as delivered, so that frame already shows its glyph. Facts of any other
        // state, and scheduled facts whose target is at or before now, pass through unchanged.
        val shown = marks.mapValues { (_, mark) ->
            val target = mark.targetAtMillis
            if (mark.state == LedgerState.SCHEDULED &&
                target != null &&
                target > nowEpochMillis &&
                frameEpochMillis >= target
            ) {
                mark.copy(state = LedgerState.DELIVERED)
            } else {
                mark
            }
        }
        // The window is measured against the frame instant, not against now.
        return selectGlyphAt(items, shown, frameEpochMillis)
    }

    /**
     * A ledger-stored promise as epoch milliseconds, null when it is absent or cannot be read.
     */
    @JvmStatic
    fun targetAtMillis(raw: String?): Long? {
        if (raw == null) return null
        return try {
            // The value must carry an offset; a plain local date-time yields null.
            OffsetDateTime.parse(raw).toInstant().toEpochMilli()
        } catch (_: Throwable) {
            null
        }
    }
}
