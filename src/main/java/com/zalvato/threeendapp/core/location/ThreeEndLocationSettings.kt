/*
 * Holds the user's location-tracking preferences as an immutable value, cleans them into allowed
 * values, and converts them to and from a JSON wire object. Both toWire and fromWire pass through
 * normalized(), so anything written or read follows the same rules: valid sorted times, a known
 * frequency, a level from 1 to 4, and travel mode only at level 4 with auto-locate on. It also
 * supplies labels and texts for a settings screen, plus ISO timestamp helpers for the travel
 * auto-off and update times.
 */
package com.zalvato.threeendapp.core.location

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

data class ThreeEndLocationSettings(
    val autoLocate: Boolean = true,
    val scheduledTimes: List<String> = DEFAULT_TIMES,
    val frequencyMinutes: Int = 30,
    val precisionLevel: Int = 3,
    val travelEnabled: Boolean = false,
    val travelAutoOffAtMs: Long? = null,
    val travelDurationMinutes: Int = DEFAULT_TRAVEL_MINUTES,
    val updatedAtMs: Long = 0L,
) {
    /**
     * A null auto-off time means no expiry. At exactly travelAutoOffAtMs, travel mode already
     * counts as inactive.
     */
    fun travelActive(nowMs: Long): Boolean =
        autoLocate && precisionLevel == 4 && travelEnabled && (travelAutoOffAtMs == null || nowMs < travelAutoOffAtMs)

    fun normalized(): ThreeEndLocationSettings {
        // Strings sort correctly only because normalizeTime zero-pads the hour. For example, ["
        // 9:05", "23:00", "9:05", "25:00"] becomes ["09:05", "23:00"], since the duplicate
        // collapses and the invalid entry is dropped. At most 12 of the earliest times are kept.
        val times = scheduledTimes.mapNotNull(::normalizeTime).distinct().sorted().take(MAX_TIMES)
        val level = precisionLevel.coerceIn(1, 4)
        val travel = travelEnabled && level == 4 && autoLocate
        // A frequency outside the options becomes 0, meaning off, so 45 gives 0. A duration
        // outside its options falls back to 240. The auto-off time is cleared whenever travel ends
        // up disabled.
        return copy(
            scheduledTimes = times,
            frequencyMinutes = frequencyMinutes.takeIf { it in FREQUENCY_OPTIONS } ?: 0,
            precisionLevel = level,
            travelEnabled = travel,
            travelAutoOffAtMs = travelAutoOffAtMs.takeIf { travel },
            travelDurationMinutes = travelDurationMinutes.takeIf { it in TRAVEL_DURATION_OPTIONS } ?: DEFAULT_TRAVEL_MINUTES,
        )
    }

    companion object {
        const val CONTRACT = "c483-client-location-settings-v1"
        const val MAX_TIMES = 12
        const val DEFAULT_TRAVEL_MINUTES = 240
        val DEFAULT_TIMES = listOf("12:00", "23:00")
        val FREQUENCY_OPTIONS = listOf(0, 15, 30, 60, 120, 360)
        val TRAVEL_DURATION_OPTIONS = listOf(60, 120, 240, 480, 720)
        val TEST_DEFAULT = ThreeEndLocationSettings()
        val LEVEL_TITLES = listOf("一级·粗略", "二级·一般", "三级·较细", "四级·精细（出行模式）")
        val LEVEL_TEXTS = listOf(
            "只记录你设定时刻的位置，几乎不耗电，看不出路线",
            "打开 App 时多记一次，能看出一天去过哪些地方",
            "使用中移动较远会自动补记，能看出走的方向，耗电略增",
            "出门前手动开启，后台持续记录路线，耗电明显，到时自动关闭。适合需要完整轨迹时使用",
        )
        const val TEXT_AUTO = "总开关，关则下面各项不生效"
        const val TEXT_SCHEDULED = "到点定一次；没在前台就下次打开时补一次"
        const val TEXT_FREQUENCY = "按间隔重复定位。App 在前台按间隔走，后台不定位，再打开时补一次。间隔越短点越密、耗电越多"

        /**
         * Accepts "7:05", "07:05" or "23:59". Minutes must have two digits, and the hour must be 0
         * to 23.
         */
        private val TIME = Regex("^([01]?\\d|2[0-3]):([0-5]\\d)$")

        fun normalizeTime(raw: String): String? {
            val match = TIME.matchEntire(raw.trim()) ?: return null
            // Pads the hour to two digits, so "7:30" becomes "07:30".
            return "%02d:%s".format(Locale.ROOT, match.groupValues[1].toInt(), match.groupValues[2])
        }

        fun frequencyLabel(minutes: Int): String = when (minutes) {
            0 -> "关"
            15 -> "15 分"
            30 -> "30 分"
            60 -> "1 小时"
            120 -> "2 小时"
            360 -> "6 小时"
            else -> "$minutes 分"
        }

        /**
         * For example, 240 gives "4 小时" and 90 gives "90 分".
         */
        fun durationLabel(minutes: Int): String = if (minutes % 60 == 0) "${minutes / 60} 小时" else "$minutes 分"

        /**
         * Timestamps are written with the offset of the given zone, and the zone id is sent as
         * well. An updatedAtMs of 0 or below is sent as JSON null.
         */
        fun toWire(value: ThreeEndLocationSettings, zone: ZoneId = ZoneId.systemDefault()): JSONObject {
            val settings = value.normalized()
            return JSONObject()
                .put("autoLocate", settings.autoLocate)
                .put("scheduledTimes", JSONArray(settings.scheduledTimes))
                .put("timezone", zone.id)
                .put("frequencyMinutes", settings.frequencyMinutes)
                .put("precisionLevel", settings.precisionLevel)
                .put("travelMode", JSONObject().apply {
                    put("enabled", settings.travelEnabled)
                    put("autoOffAt", settings.travelAutoOffAtMs?.let { iso(it, zone) } ?: JSONObject.NULL)
                    put("durationMinutes", settings.travelDurationMinutes)
                })
                .put("updatedAt", if (settings.updatedAtMs > 0) iso(settings.updatedAtMs, zone) else JSONObject.NULL)
        }

        fun fromWire(json: JSONObject?): ThreeEndLocationSettings? {
            if (json == null) return null
            // Supplies the constructor defaults for any top-level field missing from the JSON.
            val fallback = TEST_DEFAULT
            val rawTimes = json.optJSONArray("scheduledTimes")
            // A missing array falls back to the default times, but an empty array stays empty.
            // Blank entries are removed here, and malformed ones are removed later by
            // normalized().
            val times = rawTimes?.let { array -> List(array.length()) { array.optString(it) }.filter(String::isNotBlank) } ?: fallback.scheduledTimes
            val travel = json.optJSONObject("travelMode")
            // A missing travelMode object yields travel disabled, no auto-off time and the default
            // duration.
            return ThreeEndLocationSettings(
                autoLocate = json.optBoolean("autoLocate", fallback.autoLocate),
                scheduledTimes = times,
                frequencyMinutes = json.optInt("frequencyMinutes", fallback.frequencyMinutes),
                precisionLevel = json.optInt("precisionLevel", fallback.precisionLevel),
                travelEnabled = travel?.optBoolean("enabled", false) ?: false,
                travelAutoOffAtMs = travel?.let { parseIso(it.optString("autoOffAt", "")) },
                travelDurationMinutes = travel?.optInt("durationMinutes", DEFAULT_TRAVEL_MINUTES) ?: DEFAULT_TRAVEL_MINUTES,
                updatedAtMs = parseIso(json.optString("updatedAt", "")) ?: 0L,
            ).normalized()
        }

        fun iso(ms: Long, zone: ZoneId = ZoneId.systemDefault()): String = OffsetDateTime
            .ofInstant(Instant.ofEpochMilli(ms), zone)
            .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

        fun parseIso(raw: String?): Long? {
            // The literal string "null" is treated the same as an absent value.
            if (raw.isNullOrBlank() || raw == "null") return null
            // Tries a string with an offset first, then a plain instant. Returns null if neither
            // form parses.
            return runCatching { OffsetDateTime.parse(raw).toInstant().toEpochMilli() }.getOrNull()
                ?: runCatching { Instant.parse(raw).toEpochMilli() }.getOrNull()
        }
    }
}
