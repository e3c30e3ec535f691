/*
 * Orders series fragments by ascending index, and equal indices compare as zero.
 */
package com.zalvato.threeendapp.core

internal class FragmentIndexComparator : Comparator<ThreeEndGanzhiFrameSeriesFragment> {
    override fun compare(
        a: ThreeEndGanzhiFrameSeriesFragment,
        b: ThreeEndGanzhiFrameSeriesFragment,
    ): Int = a.index.compareTo(b.index)
}
