/*
 * Builds a JSON payload holding the capture time, one time line and at most three groups. Each
 * group becomes six pillar strings plus four boolean arrays for stem and branch, inner and outer
 * frames, all indexed by the same six slots so positions line up.
 */
package com.zalvato.threeendapp.ui.watchface.offlinegroup

import com.zalvato.threeendapp.ui.flame2.AwakeFlame2DataBridge
import com.zalvato.threeendapp.ui.flame2.ThreeEndGanzhiFrameVisualPolicy
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serializes up to three preposed ganzhi groups, with a standard/solar time line, into JSON.
 */
object OfflineGroupFeed {
    fun preposedGroupJson(
        groups: List<AwakeFlame2DataBridge.GanzhiGroup>,
        standardTime: String,
        trueSolarTime: String,
        capturedAtEpochMillis: Long,
    ): JSONObject = JSONObject().apply {
        put("capturedAtEpochMillis", capturedAtEpochMillis)
        // Each input contributes its last HH:mm:ss match, so "10:00:00 11:22:33" gives 11:22:33,
        // and an input without one shows dashes.
        put("timeLine", "标准时 ${clock(standardTime)}｜太阳时 ${clock(trueSolarTime)}")
        put("groups", JSONArray().apply {
            // Groups after the third are dropped, and an empty list gives an empty array.
            groups.take(3).forEach { put(groupJson(it)) }
        })
    }

    internal fun groupJson(group: AwakeFlame2DataBridge.GanzhiGroup): JSONObject = JSONObject().apply {
        // Always six slots: shorter pillar or frame lists are padded and longer ones are cut.
        val slots = 0 until 6
        put("pillars", JSONArray().apply { slots.forEach { put(group.pillars.getOrNull(it).orEmpty()) } })
        put("stemFrames", frameFlags(slots, group, { it.stem }, ThreeEndGanzhiFrameVisualPolicy::hasMagentaInner))
        put("stemOuterFrames", frameFlags(slots, group, { it.stem }, ThreeEndGanzhiFrameVisualPolicy::hasWhiteOuter))
        put("branchFrames", frameFlags(slots, group, { it.branch }, ThreeEndGanzhiFrameVisualPolicy::hasMagentaInner))
        put("branchOuterFrames", frameFlags(slots, group, { it.branch }, ThreeEndGanzhiFrameVisualPolicy::hasWhiteOuter))
    }

    /**
     * A slot without a frame state gives false; glyph selects the stem or branch text and flag
     * tests it.
     */
    private fun frameFlags(
        slots: IntRange,
        group: AwakeFlame2DataBridge.GanzhiGroup,
        glyph: (AwakeFlame2DataBridge.GanzhiFrameState) -> String,
        flag: (String) -> Boolean,
    ): JSONArray = JSONArray().apply { slots.forEach { put(group.frames.getOrNull(it)?.let(glyph)?.let(flag) ?: false) } }

    /** Last HH:mm:ss found in [value], or a placeholder when none. */
    internal fun clock(value: String): String =
        Regex("""\d{2}:\d{2}:\d{2}""").findAll(value).lastOrNull()?.value ?: "--:--:--"
}
