/*
 * Part of the three-end API stand-in (see ThreeEndStandInServer): the su3 (chonghe3) strong
 * reminder commands and their execution receipts, simulation (test) commands and their receipts,
 * the su3 directory (approved catalogs, delivery receipts, per-group activation) and the chong /
 * chong-he glyph lists with their receipt. Everything is kept per account in StandInAccount.data;
 * acks echo what the app sent, glyph revisions are the hash of the stored list.
 *
 * Stand-in calls for tests and the README (not part of the app's API), by the user's loginId:
 *   POST /standin/su3/commands       {loginId, title, body, issuedAt?, expiresAt?, sound?, vibration?,
 *                                     notification?, wakeScreen?} -> the command as the app gets it
 *   POST /standin/su3/simulations    {loginId, issuedAtWall?, expiresAtWall?} -> the simulation command
 *   POST /standin/su3/catalogs       {loginId, applicationId?, groups[{groupId, displayText}]} -> catalog
 *   POST /standin/su3/chong-glyphs   {loginId, enabled?, settingVersion?, items[{eventId, targetLocal,
 *                                     effectUntil, glyph, ruleIds}]} -> the list (revision in the status)
 *   POST /standin/su3/chong-he-glyphs {loginId, enabled?, state?, switchVersion?, items[{glyph, relation,
 *                                     startMillis, endMillis, startLocal, endLocal, ruleIds}]}
 *   GET  /standin/su3/state/{loginId} -> {commands, receipts, simulationReceipts, catalogs, glyphReceipts}
 */
package com.zalvato.threeendapp.standin

import com.zalvato.threeendapp.standin.ThreeEndStandInServer.ApiError
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

private const val RECEIPT_CONTRACT = "chonghe3-execution-receipt-v2"
private val SEQUENCES = mapOf("RECEIVED" to 1L, "RINGING" to 2L, "STOPPED" to 3L, "CONFIRMED" to 3L)

private class Su3Data {
    val commands = mutableListOf<JSONObject>()
    val receipts = mutableListOf<JSONObject>()
    val simulations = mutableListOf<JSONObject>()
    val simulationReceipts = mutableListOf<JSONObject>()
    val catalogs = mutableListOf<JSONObject>()
    var chongGlyphs: JSONObject? = null
    var chongHeGlyphs: JSONObject? = null
    val glyphReceipts = mutableListOf<JSONObject>()
}

private fun StandInAccount.su3() = data.getOrPut("su3") { Su3Data() } as Su3Data

private fun now(): OffsetDateTime = OffsetDateTime.now(ZoneOffset.UTC).withNano(0)

private fun JSONObject.identity() = listOf("submissionId", "applicationId", "snapshotHash", "catalogRevision", "requestId")
    .fold(JSONObject()) { out, key -> out.put(key, get(key)) }

internal fun ThreeEndStandInServer.installSu3() {
    // Execution: every command without a terminal receipt is handed out again, expired or not.
    routeJson("GET", "/api/three/chonghe3/execution/instructions") { request ->
        val account = authenticate(request)
        val su3 = account.su3()
        synchronized(su3) {
            val ended = su3.receipts.filter { it.getLong("sequence") == 3L }.map { it.getString("commandId") }.toSet()
            JSONObject().put("userId", account.userId).put("commands", jsonArray(su3.commands.filter { it.getString("commandId") !in ended }))
        }
    }
    routeJson("POST", "/api/three/chonghe3/execution/receipts") { request ->
        val account = authenticate(request)
        val receipt = request.body
        if (receipt.optString("contractVersion") != RECEIPT_CONTRACT) invalid("receipt_contract_invalid")
        val su3 = account.su3()
        synchronized(su3) {
            val commandId = receipt.getString("commandId")
            val contentHash = receipt.getString("contentHash")
            su3.commands.firstOrNull { it.getString("commandId") == commandId && it.getString("contentHash") == contentHash }
                ?: throw ApiError(404, "command_not_found")
            val sequence = receipt.getLong("sequence")
            if (SEQUENCES[receipt.getString("state")] != sequence) invalid("receipt_sequence_invalid")
            if (su3.receipts.none { it.getString("requestId") == receipt.getString("requestId") }) su3.receipts += receipt
            // Acknowledged through the highest sequence reached without a gap.
            val received = su3.receipts.filter { it.getString("commandId") == commandId && it.getString("contentHash") == contentHash }
                .map { it.getLong("sequence") }.toSet()
            var through = 0L
            while (through + 1 in received) through++
            JSONObject()
                .put("contractVersion", RECEIPT_CONTRACT)
                .put("commandId", commandId)
                .put("contentHash", contentHash)
                .put("statusId", receipt.getString("statusId"))
                .put("ackThroughSequence", through)
        }
    }

    // Simulation: commands without a terminal receipt; receipts are kept once per requestId.
    routeJson("GET", "/api/three/chonghe3/simulation/instructions") { request ->
        val su3 = authenticate(request).su3()
        synchronized(su3) {
            val ended = su3.simulationReceipts.filter { it.getLong("sequence") == 3L }.map { it.getString("commandId") }.toSet()
            JSONObject().put("commands", jsonArray(su3.simulations.filter { it.getString("commandId") !in ended }))
        }
    }
    routeJson("POST", "/api/three/chonghe3/simulation/receipts") { request ->
        val su3 = authenticate(request).su3()
        val receipt = request.body
        synchronized(su3) {
            su3.simulations.firstOrNull {
                it.getString("runId") == receipt.optString("runId") && it.getString("commandId") == receipt.optString("commandId") &&
                    it.getString("contentHash") == receipt.optString("contentHash")
            } ?: throw ApiError(404, "command_not_found")
            if (SEQUENCES[receipt.optString("state")] != receipt.optLong("sequence")) invalid("receipt_sequence_invalid")
            if (su3.simulationReceipts.none { it.getString("requestId") == receipt.getString("requestId") }) su3.simulationReceipts += receipt
            JSONObject().put("requestId", receipt.getString("requestId")).put("accepted", true)
        }
    }

    // Directory: delivery receipts and activations are reflected in the catalog the app reads back.
    routeJson("GET", "/api/three/chonghe3/directory") { request ->
        val account = authenticate(request)
        val su3 = account.su3()
        synchronized(su3) { JSONObject().put("userId", account.userId).put("catalogs", JSONArray(jsonArray(su3.catalogs).toString())) }
    }
    fun catalogFor(su3: Su3Data, body: JSONObject): JSONObject {
        val catalog = su3.catalogs.firstOrNull { it.getString("submissionId") == body.optString("submissionId") }
            ?: throw ApiError(404, "catalog_not_found")
        if (catalog.getString("state") != "ACTIVE") throw ApiError(409, "catalog_revoked")
        if (catalog.getString("applicationId") != body.optString("applicationId") ||
            catalog.getString("snapshotHash") != body.optString("snapshotHash") ||
            catalog.getInt("catalogRevision") != body.optInt("catalogRevision")
        ) throw ApiError(409, "catalog_changed")
        return catalog
    }
    routeJson("POST", "/api/three/chonghe3/directory/receipt") { request ->
        val su3 = authenticate(request).su3()
        val body = request.body
        synchronized(su3) {
            val delivery = catalogFor(su3, body).getJSONObject("delivery")
            if (body.optString("state") != "SAVED") invalid("delivery_state_invalid")
            if (delivery.optString("lastRequestId") != body.getString("requestId")) {
                delivery.put("state", "SAVED").put("lastRequestId", body.getString("requestId")).put("revision", delivery.getInt("revision") + 1)
            }
            body.identity().put("state", delivery.getString("state"))
        }
    }
    routeJson("POST", "/api/three/chonghe3/directory/activation") { request ->
        val su3 = authenticate(request).su3()
        val body = request.body
        synchronized(su3) {
            val catalog = catalogFor(su3, body)
            val activation = catalog.getJSONObject("activation")
            if (activation.optString("lastRequestId") != body.getString("requestId")) {
                if (catalog.getJSONObject("delivery").getString("state") != "SAVED") throw ApiError(409, "catalog_not_saved")
                if (body.getInt("expectedActivationRevision") != activation.getInt("revision")) throw ApiError(409, "activation_revision_conflict")
                val groups = catalog.getJSONArray("groups")
                val ready = (0 until groups.length()).map(groups::getJSONObject)
                    .filter { it.getString("state") == "READY" }.map { it.getString("groupId") to it.getString("groupHash") }.toSet()
                val enabled = body.getJSONArray("enabledGroups")
                for (index in 0 until enabled.length()) {
                    val group = enabled.getJSONObject(index)
                    if (group.getString("groupId") to group.getString("groupHash") !in ready) invalid("activation_group_invalid")
                }
                activation.put("revision", activation.getInt("revision") + 1)
                    .put("lastRequestId", body.getString("requestId"))
                    .put("enabledGroups", JSONArray(enabled.toString()))
                    .put("enableBackground", body.getBoolean("enableBackground"))
            }
            body.identity().put("activationRevision", activation.getInt("revision"))
        }
    }

    // Glyphs: 404 while none is stored; the receipt is kept with the revision it names.
    routeJson("GET", "/api/three/flame2/chong-glyphs") { request ->
        val su3 = authenticate(request).su3()
        synchronized(su3) { su3.chongGlyphs?.let { JSONObject(it.toString()) } ?: throw ApiError(404, "not_found") }
    }
    routeJson("GET", "/api/three/flame2/chong-he-glyphs") { request ->
        val su3 = authenticate(request).su3()
        synchronized(su3) { su3.chongHeGlyphs?.let { JSONObject(it.toString()) } ?: throw ApiError(404, "not_found") }
    }
    routeJson("POST", "/api/three/flame2/chong-glyph-receipt") { request ->
        val su3 = authenticate(request).su3()
        val body = request.body
        synchronized(su3) {
            val current = su3.chongGlyphs ?: throw ApiError(404, "not_found")
            if (body.opt("revision") != current.getString("revision")) throw ApiError(409, "revision_stale")
            su3.glyphReceipts += JSONObject().put("revision", body.getString("revision")).put("settingVersion", body.getInt("settingVersion"))
            JSONObject().put("revision", body.getString("revision")).put("accepted", true)
        }
    }

    // Stand-in calls.
    routeJson("POST", "/standin/su3/commands") { request ->
        val body = request.body
        val account = account(body.getString("loginId"))
        val issuedAt = body.optString("issuedAt").ifBlank { now().toString() }
        val expiresAt = body.optString("expiresAt").ifBlank { now().plusMinutes(10).toString() }
        val command = JSONObject()
            .put("commandId", "su3c_" + UUID.randomUUID().toString().replace("-", "").take(20))
            .put("userId", account.userId)
            .put("source", "stand-in")
            .put("version", "1")
            .put("issuedAt", issuedAt)
            .put("expiresAt", expiresAt)
            .put("title", body.getString("title"))
            .put("body", body.getString("body"))
            .put("sound", body.optBoolean("sound", true))
            .put("vibration", body.optBoolean("vibration", true))
            .put("notification", body.optBoolean("notification", true))
            .put("wakeScreen", body.optBoolean("wakeScreen", false))
        command.put("contentHash", sha256(command.toString()))
        val su3 = account.su3()
        synchronized(su3) { su3.commands += command }
        command
    }
    routeJson("POST", "/standin/su3/simulations") { request ->
        val body = request.body
        val account = account(body.getString("loginId"))
        val command = JSONObject()
            .put("runId", "run_" + UUID.randomUUID().toString().replace("-", "").take(12))
            .put("commandId", "simc_" + UUID.randomUUID().toString().replace("-", "").take(20))
            .put("userId", account.userId)
            .put("issuedAtWall", body.optString("issuedAtWall").ifBlank { now().toString() })
            .put("expiresAtWall", body.optString("expiresAtWall").ifBlank { now().plusMinutes(10).toString() })
        command.put("contentHash", sha256(command.toString()))
        val su3 = account.su3()
        synchronized(su3) { su3.simulations += command }
        command
    }
    routeJson("POST", "/standin/su3/catalogs") { request ->
        val body = request.body
        val account = account(body.getString("loginId"))
        val items = JSONArray()
        val groups = JSONArray()
        val requested = body.getJSONArray("groups")
        for (index in 0 until requested.length()) {
            val group = requested.getJSONObject(index)
            items.put(JSONObject().put("item_id", group.getString("groupId")).put("display_text", group.optString("displayText")))
            groups.put(
                JSONObject().put("groupId", group.getString("groupId"))
                    .put("groupHash", sha256(group.toString())).put("state", group.optString("state", "READY")),
            )
        }
        val snapshot = JSONObject().put("users", JSONArray().put(JSONObject().put("userId", account.userId).put("items", items)))
        val catalog = JSONObject()
            .put("submissionId", "su3d_" + UUID.randomUUID().toString().replace("-", "").take(16))
            .put("applicationId", body.optString("applicationId").ifBlank { "app_" + account.userId })
            .put("catalogRevision", 1)
            .put("snapshotHash", sha256(snapshot.toString()))
            .put("state", "ACTIVE")
            .put("snapshot", snapshot)
            .put("delivery", JSONObject().put("state", "NOT_SAVED").put("lastRequestId", JSONObject.NULL).put("revision", 0))
            .put(
                "activation",
                JSONObject().put("revision", 0).put("lastRequestId", JSONObject.NULL)
                    .put("enabledGroups", JSONArray()).put("enableBackground", false),
            )
            .put("groups", groups)
        val su3 = account.su3()
        synchronized(su3) { su3.catalogs += catalog }
        catalog
    }
    routeJson("POST", "/standin/su3/chong-glyphs") { request ->
        val body = request.body
        val account = account(body.getString("loginId"))
        val items = body.getJSONArray("items")
        val list = JSONObject()
            .put("contractVersion", "c483-chong-glyph-v1")
            .put("revision", sha256("chong|$items|${body.optInt("settingVersion")}").take(16))
            .put("enabled", body.optBoolean("enabled", true))
            .put("settingVersion", body.optInt("settingVersion"))
            .put("packageId", "chong_" + account.userId)
            .put("items", items)
        val su3 = account.su3()
        synchronized(su3) { su3.chongGlyphs = list }
        account.statusFields["chongGlyphRevision"] = list.getString("revision")
        list
    }
    routeJson("POST", "/standin/su3/chong-he-glyphs") { request ->
        val body = request.body
        val account = account(body.getString("loginId"))
        val items = body.getJSONArray("items")
        val list = JSONObject()
            .put("contractVersion", "c483-chong-he-glyph-v1")
            .put("revision", sha256("chong-he|$items|${body.optInt("switchVersion")}").take(16))
            .put("enabled", body.optBoolean("enabled", true))
            .put("switchVersion", body.optInt("switchVersion"))
            .put("state", body.optString("state", "on"))
            .put("items", items)
        val su3 = account.su3()
        synchronized(su3) { su3.chongHeGlyphs = list }
        account.statusFields["chongHeGlyphRevision"] = list.getString("revision")
        list
    }
    routeJson("GET", "/standin/su3/state/{loginId}") { request ->
        val su3 = account(request.params.getValue("loginId")).su3()
        synchronized(su3) {
            JSONObject()
                .put("commands", jsonArray(su3.commands))
                .put("receipts", jsonArray(su3.receipts))
                .put("simulationReceipts", jsonArray(su3.simulationReceipts))
                .put("catalogs", jsonArray(su3.catalogs))
                .put("glyphReceipts", jsonArray(su3.glyphReceipts))
        }
    }
}
