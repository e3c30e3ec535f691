/*
 * Pairs a segment set with its application, info revision, hashes, zone rules, evaluation time and
 * effective window; times and hashes are kept as strings.
 */
package com.zalvato.threeendapp.core

data class ThreeEndCalendarSegmentsV1(
    val applicationId: String,
    val infoRevision: Int,
    val infoHash: String,
    val zoneId: String,
    val zoneRulesVersion: String,
    val zoneRulesHash: String,
    val evaluatedAt: String,
    val effectiveFrom: String,
    val effectiveUntil: String,
    val algorithmVersion: String,
    val sourceHash: String,
    val segments: ThreeEndCalendarSegmentGroupsV1,
)
