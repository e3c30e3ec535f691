/*
 * Checks that fragment descriptors form one valid series: 1 to 32 fragments, indexed from 0 in
 * order, and each window a whole number of minutes long. Each window must start one minute after
 * the previous inclusive end, hold at most 256 events, and have a distinct packageId.
 */
package com.zalvato.threeendapp.core

object ThreeEndReminderSeriesTopology {
    const val MAX_FRAGMENT_COUNT = 32
    const val MAX_EVENTS_PER_FRAGMENT = 256
    const val MAX_ACTIVE_EVENTS = 8_192
    const val PREFERRED_FRAGMENT_COUNT = 5
    private const val MILLIS_PER_MINUTE = 60_000L

    fun validate(fragments: List<ThreeEndReminderSeriesFragmentDescriptor>) {
        require(fragments.size in 1..MAX_FRAGMENT_COUNT) {
            "reminder_package_series_fragment_count_invalid"
        }
        var previousEnd: Long? = null
        val packageIds = HashSet<String>()
        fragments.forEachIndexed { expectedIndex, fragment ->
            require(fragment.index == expectedIndex) {
                "reminder_package_series_fragment_index_invalid"
            }
            // For example, a window from 0 to 59_999 fails because its length is not a multiple of
            // 60_000, while 0 to 0 passes.
            require(
                fragment.windowEndInclusiveSystemMillis >= fragment.windowStartSystemMillis &&
                    (
                        fragment.windowEndInclusiveSystemMillis -
                            fragment.windowStartSystemMillis
                        ) % MILLIS_PER_MINUTE == 0L
            ) { "reminder_package_series_fragment_window_invalid" }
            // For example, a previous end of 1_000_000 requires a start of 1_060_000. When adding
            // a minute would overflow, expectedStart is null and the fragment fails as
            // discontinuous.
            val expectedStart = previousEnd?.takeIf { it <= Long.MAX_VALUE - MILLIS_PER_MINUTE }
                ?.plus(MILLIS_PER_MINUTE)
            require(
                previousEnd == null ||
                    fragment.windowStartSystemMillis == expectedStart
            ) { "reminder_package_series_fragment_window_discontinuous" }
            previousEnd = fragment.windowEndInclusiveSystemMillis
            require(
                fragment.eventCount in 0..MAX_EVENTS_PER_FRAGMENT
            ) { "reminder_package_series_fragment_events_invalid" }
            require(packageIds.add(fragment.packageId)) {
                "reminder_package_series_package_duplicate"
            }
        }
    }
}
