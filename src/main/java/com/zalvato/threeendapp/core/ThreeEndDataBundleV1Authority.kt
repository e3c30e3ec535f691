/*
 * Carries immutable metadata for one data bundle: application and info identity, zone rules,
 * evaluation and validity times, and three algorithm version and source hash pairs.
 */
package com.zalvato.threeendapp.core

data class ThreeEndDataBundleV1Authority(
    val applicationId: String,
    val infoRevision: Int,
    val infoHash: String,
    val zoneId: String,
    val zoneRulesVersion: String,
    val zoneRulesHash: String,
    val evaluatedAt: String,
    val effectiveFrom: String,
    val effectiveUntil: String,
    val calendarAlgorithmVersion: String,
    val calendarSourceHash: String,
    val userAlgorithmVersion: String,
    val userSourceHash: String,
    val dynamicAlgorithmVersion: String,
    val dynamicSourceHash: String
)
