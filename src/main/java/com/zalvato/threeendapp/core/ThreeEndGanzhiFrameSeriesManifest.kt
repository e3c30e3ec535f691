/*
 * Holds one frame series manifest as typed fields, kept together with the JSON object `raw`; as a
 * data class, its equality, hashing and copy cover every property.
 */
package com.zalvato.threeendapp.core

import java.time.ZoneId
import org.json.JSONObject

/**
 * Timestamps such as `generatedAt`, `effectiveUntil` and `validUntil` are plain strings, so any
 * comparison or expiry check must parse them first; only `zoneId` is already a `ZoneId`.
 */
data class ThreeEndGanzhiFrameSeriesManifest(
    val raw: JSONObject,
    val seriesId: String,
    val userId: String,
    val applicationId: String,
    val infoRevision: Int,
    val infoHash: String,
    val informationNumber: String,
    val permissionLevel: String,
    val ruleVersion: String,
    val engineVersion: String,
    val dataVersion: String,
    val configHash: String,
    val timelineBasisHash: String,
    val locationHash: String,
    val zoneId: ZoneId,
    val generatedAt: String,
    val effectiveFrom: String,
    val effectiveUntil: String,
    val validUntil: String,
    val entryCount: Int,
    val defaultLeadMinutes: Int,
    val userGroup: ThreeEndGanzhiFrameGroup,
    val fragments: List<ThreeEndGanzhiFrameFragmentDescriptor>,
    val contentHash: String
)
