/*
 * Holds one reminder series manifest as an immutable record: the source JSON object kept beside
 * its version, hash and identity fields, plus the fragment descriptors and a content hash.
 */
package com.zalvato.threeendapp.core

import org.json.JSONObject

/**
 * Timestamps stay as unparsed strings, and generated equality compares raw as a JSONObject
 * reference.
 */
data class ThreeEndReminderSeriesManifest(
    val raw: JSONObject,
    val seriesId: String,
    val userId: String,
    val applicationId: String,
    val infoRevision: Int,
    val infoHash: String,
    val infoSchemaVersion: String,
    val infoSchemaHash: String,
    val informationNumber: String,
    val ruleVersion: String,
    val engineVersion: String,
    val dataVersion: String,
    val ruleSourceAuthority: String,
    val ruleSourceDigest: String,
    val catalogHash: String,
    val configHash: String,
    val locationHash: String,
    val generatedAt: String,
    val validUntil: String,
    val fragments: List<ThreeEndReminderSeriesFragmentDescriptor>,
    val contentHash: String
)
