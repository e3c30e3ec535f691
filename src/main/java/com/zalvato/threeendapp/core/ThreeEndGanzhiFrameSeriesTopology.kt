/*
 * Holds the size limits for a frame series and checks that fragment descriptors form one gapless
 * sequence. Indices count up from zero, entry ranges follow on without gaps, and each time range
 * starts where the previous one ended.
 */
package com.zalvato.threeendapp.core

object ThreeEndGanzhiFrameSeriesTopology {
    const val MIN_TIMELINE_ENTRY_COUNT = 4_320
    const val MAX_TIMELINE_ENTRY_COUNT = 4_325
    const val MAX_FRAGMENT_COUNT = 32
    const val MAX_ENTRIES_PER_FRAGMENT = 1_024
    const val PREFERRED_FRAGMENT_COUNT = 5
    val DISPLAY_LEAD_MINUTES: Set<Int> = setOf(0, 3, 4, 5, 6, 7, 8, 9, 10)

    fun validate(descriptors: List<ThreeEndGanzhiFrameFragmentDescriptor>) {
        // There must be between 1 and 32 descriptors.
        require(descriptors.size in 1..MAX_FRAGMENT_COUNT) {
            "ganzhi_frame_series_fragment_count_invalid"
        }
        var expectedFirst = 0
        var expectedBoundary: Long? = null
        // For example, counts 1024, 1024, 1024, 1024 and 224 need firstEntryIndex values of 0,
        // 1024, 2048, 3072 and 4096, which gives a total of 4320.
        descriptors.forEachIndexed { index, fragment ->
            require(fragment.index == index) {
                "ganzhi_frame_series_fragment_index_invalid"
            }
            require(
                fragment.firstEntryIndex == expectedFirst &&
                    fragment.entryCount in 1..MAX_ENTRIES_PER_FRAGMENT,
            ) { "ganzhi_frame_series_fragment_entries_invalid" }
            require(
                fragment.endBoundaryEpochMillisExclusive >
                    fragment.firstBoundaryEpochMillis,
            ) { "ganzhi_frame_series_fragment_boundary_invalid" }
            // The first fragment has no predecessor, so the continuity check starts with the
            // second fragment.
            expectedBoundary?.let {
                require(fragment.firstBoundaryEpochMillis == it) {
                    "ganzhi_frame_series_fragment_boundary_discontinuous"
                }
            }
            expectedFirst += fragment.entryCount
            expectedBoundary = fragment.endBoundaryEpochMillisExclusive
        }
        // The summed entries must be between 4320 and 4325 inclusive.
        require(expectedFirst in MIN_TIMELINE_ENTRY_COUNT..MAX_TIMELINE_ENTRY_COUNT) {
            "ganzhi_frame_series_entry_count_invalid"
        }
    }
}
