/*
 * Holds one location true-solar package: the raw JSON alongside its parsed fields, with times as
 * Instants and hashes, longitude and ids kept as strings.
 */
package com.zalvato.threeendapp.core

import java.time.Instant

import org.json.JSONObject

/**
 * Longitude stays a String, not a parsed number.
 */
data class ThreeEndLocationTrueSolarPackage(
    val raw: JSONObject,
    val generation: Long,
    val userId: String,
    val applicationId: String,
    val infoRevision: Int,
    val infoHash: String,
    val basisHash: String,
    val locationName: String,
    val longitude: String,
    val timeZoneId: String,
    val locationHash: String,
    val issuedAt: Instant,
    val effectiveAt: Instant,
    val expiresAt: Instant,
    val serverTime: Instant,
    val contentHash: String,
    val signingKeyId: String,
)
