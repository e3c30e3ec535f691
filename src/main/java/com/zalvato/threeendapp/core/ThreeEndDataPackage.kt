/*
 * Holds one data package's identity, user, permission, timing, version and hash fields together
 * with its raw JSON.
 */
package com.zalvato.threeendapp.core

import org.json.JSONObject

/**
 * bindingRaw defaults to null, so callers without binding data may leave it out.
 */
data class ThreeEndDataPackage(
    val packageId: String,
    val userId: String,
    val permissionLevel: String,
    val applicationId: String,
    val infoRevision: Int,
    val infoHash: String,
    val generatedAt: String,
    val serverTime: String,
    val validUntil: String,
    val dataVersion: String,
    val contentHash: String,
    val raw: JSONObject,
    val bindingRaw: JSONObject? = null
)
