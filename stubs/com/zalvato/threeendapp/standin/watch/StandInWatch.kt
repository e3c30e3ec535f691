/*
 * Stand-in for the "483 网络手表", the Bluetooth watch (role offline_auxiliary) that the phone
 * binds and hands reminders to; the device cannot be had. It speaks the link's protocol on a pair
 * of byte streams (an RFCOMM socket's): frames of a 4-byte big-endian length and UTF-8 JSON
 * {schemaVersion, requestId, method, resource, pairingCode, body} answered by
 * {schemaVersion, requestId, status, body}. It shows a 6-digit pairing code and answers 403 to a
 * wrong one; it keeps the reminder batch, the flame frames, the handoff decisions and its
 * STOPPED statuses from what the phone sent. [stopOnWatch] is the user stopping an alert on it.
 */
package com.zalvato.threeendapp.standin.watch

import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPInputStream
import org.json.JSONArray
import org.json.JSONObject

class StandInWatch(
    val deviceId: String,
    val deviceName: String,
    val pairingCode: String,
) {
    /** The watch-side reminder switch, reported to the phone as watchRemindersEnabled. */
    @Volatile var remindersEnabled = true
    @Volatile var lastBatch: JSONObject? = null
    @Volatile var flameFrames: List<JSONObject> = emptyList()
    val handoffs: MutableList<JSONObject> = java.util.Collections.synchronizedList(mutableListOf())
    private val statuses = mutableListOf<JSONObject>()
    /** Event keys the watch is alerting for, with the channels it started. */
    private val active = ConcurrentHashMap<String, Set<String>>()
    private val stopped = ConcurrentHashMap.newKeySet<String>()

    /** Serves one connection until the phone closes it. */
    fun serve(input: InputStream, output: OutputStream) {
        val reader = DataInputStream(input)
        val writer = DataOutputStream(output)
        while (true) {
            val length = runCatching { reader.readInt() }.getOrNull() ?: return
            val bytes = ByteArray(length)
            if (runCatching { reader.readFully(bytes) }.isFailure) return
            val request = JSONObject(String(bytes, Charsets.UTF_8))
            val (status, body) = answer(request)
            val reply = JSONObject()
                .put("schemaVersion", 1)
                .put("requestId", request.optString("requestId"))
                .put("status", status)
                .put("body", body.put("watchRemindersEnabled", remindersEnabled).toString())
                .toString().toByteArray(Charsets.UTF_8)
            if (runCatching { writer.writeInt(reply.size); writer.write(reply); writer.flush() }.isFailure) return
        }
    }

    private fun answer(request: JSONObject): Pair<Int, JSONObject> {
        val route = request.optString("method") + " " + request.optString("resource")
        if (route == "GET /483/offline/health/v1") {
            return 200 to JSONObject()
                .put("role", "offline_auxiliary")
                .put("deviceId", deviceId)
                .put("deviceName", deviceName)
                .put("deviceType", "手表")
        }
        if (request.optString("pairingCode") != pairingCode) return 403 to JSONObject().put("error", "pairing_code")
        val body = request.optString("body").takeIf { it.isNotEmpty() }?.let(::JSONObject) ?: JSONObject()
        return when (route) {
            "GET /483/offline/status/v1" -> 200 to JSONObject().put("statuses", synchronized(statuses) { JSONArray(statuses) })
            "POST /483/offline/reminders/v1" -> {
                lastBatch = body
                200 to JSONObject().put("revision", body.optString("revision"))
            }
            "POST /483/offline/flame/v1" -> {
                val packed = Base64.getDecoder().decode(body.getString("payload"))
                val text = GZIPInputStream(ByteArrayInputStream(packed)).readBytes().toString(Charsets.UTF_8)
                val frames = JSONObject(text).getJSONArray("frames")
                flameFrames = List(frames.length()) { frames.getJSONObject(it) }
                200 to JSONObject().put("frameCount", frames.length())
            }
            "POST /483/offline/status-ack/v1" -> {
                val through = body.optLong("ackThroughEpochMillis")
                synchronized(statuses) { statuses.removeAll { it.optLong("occurredAtEpochMillis") <= through } }
                200 to JSONObject()
            }
            "POST /483/offline/handoff/v1" -> {
                handoffs += body
                200 to handoff(body)
            }
            else -> 404 to JSONObject().put("error", "not_found")
        }
    }

    /** Decides a handoff request the way the phone's contract reads it (schema 6). */
    private fun handoff(request: JSONObject): JSONObject {
        val eventKey = request.optString("eventKey")
        val channels = request.optJSONArray("requestedChannels")
            ?.let { array -> List(array.length()) { array.getString(it) }.toSet() }.orEmpty()
        val decision = when (request.optString("action")) {
            "PREWARM" -> if (remindersEnabled) "PREWARMED" else "DECLINED"
            "QUERY" -> if (remindersEnabled && channels.isNotEmpty() && eventKey !in stopped) {
                active[eventKey] = channels
                "TAKEN_OVER"
            } else {
                "DECLINED"
            }
            "STATUS" -> when {
                eventKey in stopped -> "ACKNOWLEDGED"
                active.containsKey(eventKey) -> "TAKEN_OVER"
                else -> "DECLINED"
            }
            "STOP", "DISARM", "MUTE_SOUND" -> {
                active.remove(eventKey)
                "ACKNOWLEDGED"
            }
            else -> "FAILED"
        }
        val alerting = decision == "TAKEN_OVER"
        return JSONObject()
            .put("schemaVersion", 6)
            .put("decision", decision)
            .put("requestId", request.optString("requestId"))
            .put("deviceId", deviceId)
            .put("eventKey", eventKey)
            .put("revision", request.optString("revision"))
            .put("wearState", "UNKNOWN")
            .put("alertState", if (alerting) "ACTIVE" else "INACTIVE")
            .put("activeChannels", JSONArray(if (alerting) active[eventKey].orEmpty().sorted() else emptyList<String>()))
            .put("decidedAtEpochMillis", System.currentTimeMillis())
            .put("detail", request.optString("action").lowercase())
            .put("takeoverLeaseUntilEpochMillis", if (alerting) request.optLong("takeoverLeaseUntilEpochMillis") else 0L)
            .put("leaseGeneration", request.optLong("leaseGeneration"))
    }

    /** The user stops the alert on the watch: it goes quiet and records a STOPPED status. */
    fun stopOnWatch(eventKey: String, atEpochMillis: Long = System.currentTimeMillis()) {
        active.remove(eventKey)
        stopped += eventKey
        synchronized(statuses) {
            statuses += JSONObject()
                .put("status", "STOPPED")
                .put("eventKey", eventKey)
                .put("occurredAtEpochMillis", atEpochMillis)
        }
    }

    fun isAlerting(eventKey: String): Boolean = active.containsKey(eventKey)

    fun pendingStatusCount(): Int = synchronized(statuses) { statuses.size }
}
