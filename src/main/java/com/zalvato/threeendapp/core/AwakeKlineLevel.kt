/*
 * Defines chart levels, each pairing a wire string and a label with a node length in milliseconds.
 */
package com.zalvato.threeendapp.core

enum class AwakeKlineLevel(val wire: String, val label: String, val nodeMillis: Long) {
    YEAR("year", "年", 31_556_952_000L),
    MONTH("month", "月", 2_629_746_000L),
    DAY("day", "日", 86_400_000L),
    HOUR("hour", "时", 2 * 3_600_000L),
    KE("ke", "刻", 600_000L);

    companion object {
        /**
         * Needs an exact, case-sensitive match, and returns null for unknown strings.
         */
        @JvmStatic
        fun fromWire(value: String): AwakeKlineLevel? = entries.firstOrNull { it.wire == value }
    }
}
