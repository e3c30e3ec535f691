/*
 * Holds one parsed fragment: raw JSON, the index a series sorts by, boundaries and minute entries.
 */
package com.zalvato.threeendapp.core

import org.json.JSONObject

data class ThreeEndGanzhiFrameSeriesFragment(
    val raw: JSONObject,
    val index: Int,
    val boundaries: List<Long>,
    val entries: List<ThreeEndGanzhiFrameMinuteEntry>,
) {
    /**
     * Settable only within this module and null until then; as a body property it is left out of
     * equals, hashCode and copy.
     */
    var storedText: String? = null
        internal set
}
