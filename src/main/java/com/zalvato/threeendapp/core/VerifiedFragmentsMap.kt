package com.zalvato.threeendapp.core

import kotlin.Pair

// Access-ordered cache that keeps at most 16 verified fragments.
internal class VerifiedFragmentsMap :
    LinkedHashMap<
        String,
        Pair<String, ThreeEndGanzhiFrameSeriesFragment>,
    >(16, 0.75f, true) {
    /**
     * Evicts the least recently accessed entry once an insert pushes the size past 16.
     */
    override fun removeEldestEntry(
        eldest: MutableMap.MutableEntry<String, Pair<String, ThreeEndGanzhiFrameSeriesFragment>>,
    ): Boolean = size > 16
}
