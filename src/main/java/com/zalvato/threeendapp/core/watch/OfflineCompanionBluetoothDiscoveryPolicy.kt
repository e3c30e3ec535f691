/*
 * Ranks Bluetooth devices by name and sizes probe time budgets. candidates keeps every watch-named
 * device, and falls back to the first two others only when none match. probeBudgetMillis then caps
 * each probe by that priority and by the time remaining.
 */
package com.zalvato.threeendapp.core.watch

object OfflineCompanionBluetoothDiscoveryPolicy {
    const val PRIORITY_WATCH = 0
    private const val PRIORITY_OTHER = 1
    private const val MIN_PROBE_MILLIS = 1_000

    // Upper bound for a Classic discovery window.
    const val MAX_DISCOVERY_MILLIS = 4_000
    private const val WATCH_PROBE_MILLIS = 3_400
    private const val OTHER_PROBE_MILLIS = 1_000
    private const val MAX_OTHER_CANDIDATES = 2

    // A single attempt, with or without discovery.
    fun requestAttempts(discovery: Boolean): Int = 1

    fun namePriority(name: String): Int {
        val value = name.trim().lowercase()
        // The name is trimmed and lowercased before any of the four substring checks, so " My
        // WATCH " ranks as PRIORITY_WATCH.
        return if (value.contains("表") || value.contains("watch") || value.contains("xtq") || value.contains("s100")) {
            PRIORITY_WATCH
        } else {
            PRIORITY_OTHER
        }
    }

    fun probeBudgetMillis(remainingMs: Int, preferred: Boolean): Int {
        // Less than one second left yields 0. For example, 5000 remaining and preferred gives
        // 3400, while 2500 remaining for another device gives 1000.
        if (remainingMs < MIN_PROBE_MILLIS) return 0
        val maximum = if (preferred) WATCH_PROBE_MILLIS else OTHER_PROBE_MILLIS
        return minOf(remainingMs, maximum)
    }

    fun <T> candidates(items: List<T>, nameOf: (T) -> String): List<T> {
        val watches = items.filter { namePriority(nameOf(it)) == PRIORITY_WATCH }
        // With no watch-named items, an empty input stays empty.
        return watches.ifEmpty { items.take(MAX_OTHER_CANDIDATES) }
    }
}
