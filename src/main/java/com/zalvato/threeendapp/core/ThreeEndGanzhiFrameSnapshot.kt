/*
 * Immutable result of one frame lookup: the manifest identity and hashes it matched, the instant
 * used for selection, the resolved lead, and the current and lead-offset entries.
 */
package com.zalvato.threeendapp.core

import java.time.OffsetDateTime
import java.time.ZoneId

/**
 * dynamicEntry is always set, while selectedEntry can be null, for example when the lead index
 * runs past the in-memory entries.
 */
data class ThreeEndGanzhiFrameSnapshot(
    val seriesId: String,
    val userId: String,
    val applicationId: String,
    val infoRevision: Int,
    val infoHash: String,
    val permissionLevel: String,
    val configHash: String,
    val timelineBasisHash: String,
    val locationHash: String,
    val zoneId: ZoneId,
    val estimatedServerNow: OffsetDateTime,
    val defaultLeadMinutes: Int,
    val selectedLeadMinutes: Int,
    val userGroup: ThreeEndGanzhiFrameGroup,
    val dynamicEntry: ThreeEndGanzhiFrameMinuteEntry,
    val selectedEntry: ThreeEndGanzhiFrameMinuteEntry?,
)
