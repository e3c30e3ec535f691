/*
 * Holds one evaluation result as a single immutable value: identifiers, hashes, version strings
 * and timestamps, with the remaining payload kept as a JSON object.
 */
package com.zalvato.threeendapp.core

import org.json.JSONObject

/**
 * Generated equals and hashCode include flame2, and JSONObject compares by identity.
 */
data class ThreeEndCurrentEnergy(
    val userId: String,
    val applicationId: String,
    val informationNumber: String,
    val infoRevision: Int,
    val infoHash: String,
    val infoSchemaVersion: String,
    val infoSchemaHash: String,
    val locationHash: String,
    val evaluatedAt: String,
    val serverTime: String,
    val engineId: String,
    val ruleVersion: String,
    val engineVersion: String,
    val dataVersion: String,
    val flame2: JSONObject,
)
