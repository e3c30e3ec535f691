/*
 * Describes which offline lanes, flame2 and reminder, remain usable while the server is
 * unreachable, and builds the matching user notice. The whole package is usable if either lane is;
 * notice chooses among four messages by which lanes are usable and shows each usable lane's
 * validUntil via shown.
 */
package com.zalvato.threeendapp.core

import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

data class ThreeEndOfflinePackageAvailability(
    val flame2: ThreeEndOfflineLaneAvailability = ThreeEndOfflineLaneAvailability(),
    val reminder: ThreeEndOfflineLaneAvailability = ThreeEndOfflineLaneAvailability(),
) {
    val usable: Boolean
        get() = flame2.usable || reminder.usable

    fun notice(): String {
        return when {
            flame2.usable && reminder.usable ->
                "服务器暂时不可用。能量包可继续使用至 ${flame2.validUntil.shown()}；" +
                    "提醒包可继续使用至 ${reminder.validUntil.shown()}。联网后自动更新。"
            flame2.usable ->
                "服务器暂时不可用。能量包可继续使用至 ${flame2.validUntil.shown()}；" +
                    "提醒包暂无可用数据。能量不受影响，联网后自动更新。"
            reminder.usable ->
                "服务器暂时不可用。提醒包可继续使用至 ${reminder.validUntil.shown()}；" +
                    "能量包暂无可用数据。提醒不受影响，联网后自动更新。"
            else -> "服务器暂时不可用，且本机无有效能量包或提醒包。"
        }
    }
}

// Falls back to the raw value (or "" when null) if it can't be parsed as an offset date-time.
private fun String?.shown(): String = runCatching {
    // A null receiver fails requireNotNull, so it also falls back, to ""; the xxx pattern renders
    // offsets such as +08:00.
    OffsetDateTime.parse(requireNotNull(this)).format(DISPLAY_TIME)
}.getOrDefault(orEmpty())

private val DISPLAY_TIME: DateTimeFormatter =
    DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss xxx", Locale.ROOT)
