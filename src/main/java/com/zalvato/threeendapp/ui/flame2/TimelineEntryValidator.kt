/*
 * Checks timeline entries numbered by an offset from a starting index.
 */
package com.zalvato.threeendapp.ui.flame2

import com.zalvato.threeendapp.core.ThreeEndFlame2TimelineEnvelope
import org.json.JSONObject

internal class TimelineEntryValidator(
    private val first: Int,
    private val timeline: ThreeEndFlame2TimelineEnvelope
) : (Int, JSONObject) -> Unit {
    override fun invoke(offset: Int, entry: JSONObject) {
        // With first 10 and offset 2, the entry is validated as index 12 against boundaries[12]
        // and the timeline's zone.
        AwakeFlame2DataBridge.validateTimelineEntry(
            entry,
            first + offset,
            timeline.boundaries[first + offset],
            timeline.zoneId
        )
    }
}
