package com.zalvato.threeendapp.core

data class ThreeEndGanzhiFrameSeries(
    val manifest: ThreeEndGanzhiFrameSeriesManifest,
    val fragments: List<ThreeEndGanzhiFrameSeriesFragment>,
) {
    /**
     * Ordered by fragment index, not list order, so fragments passed in any order give the same
     * entries.
     */
    val entries: List<ThreeEndGanzhiFrameMinuteEntry> by lazy { fragments.sortedBy { it.index }.flatMap { it.entries } }
    /**
     * Example: fragment boundaries [0, 60] and [60, 120] merge to [0, 60, 120].
     */
    val boundaries: List<Long> by lazy {
        // Neighbouring fragments share their edge boundary, so every fragment after the first drops its leading one.
        fragments.sortedBy { it.index }.mapIndexed { localIndex, fragment ->
            if (localIndex == 0) fragment.boundaries else fragment.boundaries.drop(1)
        }.flatten()
    }
}
