/*
 * Defines the JSON wire contract for handing a reminder's alert effects off to a watch and reading
 * its decision back. Request holds an action, its identity fields, the requested channels, timing
 * and lease fields, and toJson turns it into a JSON string. parseResponse checks the schema
 * version and decision before building a Response. The caller then uses matchesIdentity or matches
 * to pair that reply with the Request it sent. Actions, decisions and channels are plain string
 * constants shared by both directions.
 */
package com.zalvato.threeendapp.core.watch

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object WatchReminderHandoffContract {
    /**
     * toJson writes this value, and parseResponse requires it. A reply with a different or missing
     * schemaVersion reads as -1 through optInt and fails the require with
     * IllegalArgumentException.
     */
    const val SCHEMA_VERSION = 6
    const val RESOURCE = "/483/offline/handoff/v1"

    const val ACTION_PREWARM = "PREWARM"
    const val ACTION_QUERY = "QUERY"
    const val ACTION_STATUS = "STATUS"
    const val ACTION_MUTE_SOUND = "MUTE_SOUND"
    const val ACTION_STOP = "STOP"
    const val ACTION_DISARM = "DISARM"

    const val DECISION_PENDING = "PENDING"
    const val DECISION_TAKEN_OVER = "TAKEN_OVER"
    const val DECISION_ACKNOWLEDGED = "ACKNOWLEDGED"
    const val DECISION_DECLINED = "DECLINED"
    const val DECISION_FAILED = "FAILED"
    const val DECISION_PREWARMED = "PREWARMED"

    const val CHANNEL_FLASH = "FLASH"
    const val CHANNEL_VIBRATION = "VIBRATION"
    const val CHANNEL_SOUND = "SOUND"
    const val CHANNEL_NOTIFICATION = "NOTIFICATION"

    /**
     * With the defaults, a request has no deadline (Long.MAX_VALUE), no lease (zero until-time,
     * generation and duration) and no arm time. A null loopSound means toJson leaves that key out
     * entirely.
     */
    data class Request(
        val action: String,
        val requestId: String,
        val deviceId: String,
        val eventKey: String,
        val revision: String,
        val requestedChannels: Set<String>,
        val effectEndEpochMillis: Long,
        val remainingEffectMillis: Long,
        val handoffDeadlineEpochMillis: Long = Long.MAX_VALUE,
        val takeoverLeaseUntilEpochMillis: Long = 0L,
        val leaseGeneration: Long = 0L,
        val leaseDurationMillis: Long = 0L,
        val manualTakeover: Boolean = false,
        val title: String = "",
        val body: String = "",
        val loopSound: Boolean? = null,
        val armAtEpochMillis: Long = 0L,
        val armEffectEndEpochMillis: Long = 0L,
    ) {
        fun toJson(): String {
            val json = JSONObject()
            json.put("schemaVersion", SCHEMA_VERSION)
            json.put("action", action)
            json.put("requestId", requestId)
            json.put("deviceId", deviceId)
            json.put("eventKey", eventKey)
            json.put("revision", revision)
            // Sorting gives the same array for equal sets, so {SOUND, FLASH} always serializes as
            // ["FLASH","SOUND"].
            json.put("requestedChannels", JSONArray(requestedChannels.sorted()))
            json.put("effectEndEpochMillis", effectEndEpochMillis)
            json.put("remainingEffectMillis", remainingEffectMillis)
            json.put("handoffDeadlineEpochMillis", handoffDeadlineEpochMillis)
            json.put("takeoverLeaseUntilEpochMillis", takeoverLeaseUntilEpochMillis)
            json.put("leaseGeneration", leaseGeneration)
            json.put("leaseDurationMillis", leaseDurationMillis)
            json.put("manualTakeover", manualTakeover)
            // Title and body are cut to their first 160 and 2000 characters. Shorter text passes
            // through unchanged.
            json.put("title", title.take(160))
            json.put("body", body.take(2000))
            loopSound?.let { json.put("loopSound", it) }
            // Both arm fields are written only for a positive armAtEpochMillis. At zero or below,
            // armEffectEndEpochMillis is dropped too, even when it is set.
            if (armAtEpochMillis > 0L) {
                json.put("armAtEpochMillis", armAtEpochMillis)
                json.put("armEffectEndEpochMillis", armEffectEndEpochMillis)
            }
            return json.toString()
        }
    }

    /**
     * Every field except transport comes from the JSON; transport is whatever the caller passes to
     * parseResponse.
     */
    data class Response(
        val requestId: String,
        val deviceId: String,
        val eventKey: String,
        val revision: String,
        val decision: String,
        val wearState: String,
        val alertState: String,
        val activeChannels: Set<String>,
        val decidedAtEpochMillis: Long,
        val detail: String,
        val takeoverLeaseUntilEpochMillis: Long,
        val leaseGeneration: Long,
        val transport: String = "",
    ) {
        fun matchesIdentity(request: Request): Boolean =
            requestId == request.requestId &&
                deviceId == request.deviceId &&
                eventKey == request.eventKey

        /**
         * matches adds revision and leaseGeneration to the identity check. A reply to the same
         * request id under an older lease generation passes matchesIdentity but fails matches.
         */
        fun matches(request: Request): Boolean =
            matchesIdentity(request) &&
                revision == request.revision &&
                leaseGeneration == request.leaseGeneration
    }

    fun parseResponse(rawJson: String, transport: String = ""): Response {
        // Malformed JSON throws JSONException here, before any validation runs.
        val root = JSONObject(rawJson)
        require(root.optInt("schemaVersion", -1) == SCHEMA_VERSION) { "手表互斥协议版本不匹配" }
        // A missing decision reads as an empty string, which is not in the allowed set, so the
        // require below fails.
        val decision = root.optString("decision")
        require(
            decision in setOf(
                DECISION_PENDING,
                DECISION_TAKEN_OVER,
                DECISION_ACKNOWLEDGED,
                DECISION_DECLINED,
                DECISION_FAILED,
                DECISION_PREWARMED,
            ),
        ) { "手表互斥决策无效" }
        // Absent fields fall back to defaults: ids and detail to "", wearState to UNKNOWN,
        // alertState to INACTIVE, decidedAtEpochMillis to -1, and the lease fields to 0.
        return Response(
            requestId = root.optString("requestId"),
            deviceId = root.optString("deviceId"),
            eventKey = root.optString("eventKey"),
            revision = root.optString("revision"),
            decision = decision,
            wearState = root.optString("wearState", "UNKNOWN"),
            alertState = root.optString("alertState", "INACTIVE"),
            activeChannels = root.optJSONArray("activeChannels").toStringSet(),
            decidedAtEpochMillis = root.optLong("decidedAtEpochMillis", -1L),
            detail = root.optString("detail"),
            takeoverLeaseUntilEpochMillis = root.optLong("takeoverLeaseUntilEpochMillis", 0L),
            leaseGeneration = root.optLong("leaseGeneration", 0L),
            transport = transport,
        )
    }

    // Trimmed, upper-cased, non-empty entries; a missing array gives an empty set.
    private fun JSONArray?.toStringSet(): Set<String> = buildSet {
        val source = this@toStringSet
        if (source != null) {
            // buildSet removes duplicates after normalization, so [" sound", "SOUND", ""] yields
            // just {SOUND}.
            for (index in 0 until source.length()) {
                source.optString(index)
                    .trim()
                    .uppercase(Locale.ROOT)
                    .takeIf { it.isNotEmpty() }
                    ?.let { add(it) }
            }
        }
    }
}
