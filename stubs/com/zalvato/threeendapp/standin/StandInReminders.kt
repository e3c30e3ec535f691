/*
 * Part of the three-end API stand-in (see ThreeEndStandInServer): the Reminders routes.
 * It serves the user's strong-reminder series (a manifest and one fragment, the fragment being an
 * unsigned v1 reminder data package with its binding) and the single reminder package, built so
 * that the app's own validators accept them, and it keeps the execution receipts the app uploads.
 * Reminders come from the saved profile: one each day at the profile's clock minute inside the
 * package's validity window (72 h from now), its body naming that day's stem. Tests may place
 * reminders at chosen times with POST /standin/reminders/{loginId}.
 */
package com.zalvato.threeendapp.standin

import com.zalvato.threeendapp.core.ThreeEndProfileV3Schema
import com.zalvato.threeendapp.standin.ThreeEndStandInServer.ApiError
import java.time.Duration
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

private const val PACKAGE_CONTRACT = "three-client-data-package-v1"
private const val PACKAGE_SCHEMA_HASH = "635c19e877672553bf8af3693e7ede08ec07d2f45dc49346fd8bdfc0f588b21c"
private const val REMINDER_CONTRACT = "three-client-reminder-command-v2"
private const val DATA_VERSION = "reminder-v1"
private val HORIZON: Duration = Duration.ofHours(72)
private val PROVENANCE = linkedMapOf<String, Any>(
    "sourceStandard" to "483",
    "engineId" to "a483-strong-reminder-evaluator-v1",
    "presentationProfileId" to "threeend-unified-reminder",
    "profileVersion" to 1,
    "profileHash" to "463f233052e279b22b7de4f4751dd9ecd757ad51d47e9a65e136a37d8ec7f5a4",
)

/** Reminder times a test placed (null: computed from the profile) and the uploaded receipts. */
private class ReminderData {
    var placed: List<OffsetDateTime>? = null
    var validity: Duration = HORIZON
    val receipts = mutableListOf<JSONObject>()
    /** The series last served and what it was built for; the same one is served until that changes. */
    var series: JSONObject? = null
    var seriesKey: String? = null
}

private fun StandInAccount.reminders() = data.getOrPut("reminders") { ReminderData() } as ReminderData

internal fun ThreeEndStandInServer.installReminders() {
    routeJson("GET", "/api/three/reminder-series/manifest") { request ->
        val account = authenticate(request)
        JSONObject().put("manifest", account.reminderSeries()?.getJSONObject("manifest") ?: JSONObject.NULL)
    }
    routeJson("GET", "/api/three/reminder-series/fragments") { request ->
        val account = authenticate(request)
        val series = account.reminderSeries() ?: throw ApiError(404, "reminder_series_missing")
        if (request.query["seriesId"] != series.getJSONObject("manifest").getString("seriesId")) {
            throw ApiError(409, "reminder_series_changed")
        }
        val index = request.query["index"]?.toIntOrNull() ?: throw ApiError(400, "index_required")
        series.getJSONArray("fragments").optJSONObject(index) ?: throw ApiError(404, "fragment_missing")
    }
    routeJson("GET", "/api/three/reminder-package") { request ->
        val account = authenticate(request)
        val fragment = account.reminderSeries()?.getJSONArray("fragments")?.getJSONObject(0)
            ?: throw ApiError(404, "reminder_package_missing")
        JSONObject().put("package", fragment.getJSONObject("package")).put("binding", fragment.getJSONObject("binding"))
    }
    routeJson("POST", "/api/three/reminder-execution-receipts") { request ->
        val account = authenticate(request)
        val receipt = request.body
        val requestId = receipt.optString("requestId")
        if (!requestId.startsWith("rra_") || receipt.optString("eventId").isBlank()) throw ApiError(400, "receipt_invalid")
        val data = account.reminders()
        synchronized(data) {
            if (data.receipts.none { it.optString("requestId") == requestId }) data.receipts += JSONObject(receipt.toString())
        }
        JSONObject().put("ok", true).put("requestId", requestId)
    }
    // Stand-in calls for tests and tries: place reminders at chosen times ({"at": [ISO times],
    // "validHours": n}), and read the receipts the app uploaded.
    routeJson("POST", "/standin/reminders/{loginId}") { request ->
        val account = account(request.params["loginId"])
        val at = request.body.optJSONArray("at") ?: throw ApiError(400, "at_required")
        val data = account.reminders()
        synchronized(data) {
            data.placed = (0 until at.length()).map { OffsetDateTime.parse(at.getString(it)) }
            data.validity = Duration.ofHours(request.body.optLong("validHours", HORIZON.toHours()))
            data.series = null
        }
        // A new series version tells the app's refresh to fetch the reminders again.
        val version = ((account.statusFields["strongRuleSeriesVersion"] as? Int) ?: 0) + 1
        account.statusFields["strongRuleSeriesVersion"] = version
        JSONObject().put("ok", true).put("strongRuleSeriesVersion", version)
    }
    routeJson("GET", "/standin/reminders/{loginId}/receipts") { request ->
        val account = account(request.params["loginId"])
        val data = account.reminders()
        JSONObject().put("receipts", synchronized(data) { jsonArray(data.receipts) })
    }
}

/**
 * The series for the account's approved information, or null without one. It is built once and
 * served unchanged (manifest and fragments must agree across requests) until the information, the
 * placed times or its validity change. Times are whole seconds in UTC; generatedAt, a minute back so
 * that a status time read just before still falls inside, is the package's server time.
 */
private fun StandInAccount.reminderSeries(): JSONObject? {
    val info = infoApplication?.takeIf { it.state == "approved" } ?: return null
    val data = reminders()
    synchronized(data) {
        val key = "${info.applicationId}|${info.infoRevision}|${info.infoHash}|${data.placed}|${activeProfile()?.optString("公历时间")}"
        val cached = data.series?.takeIf {
            data.seriesKey == key &&
                OffsetDateTime.parse(it.getJSONObject("manifest").getString("validUntil")).isAfter(OffsetDateTime.now().plusHours(1))
        }
        if (cached != null) return cached
        return buildReminderSeries(info, data.placed, data.validity).also {
            data.series = it
            data.seriesKey = key
        }
    }
}

private fun StandInAccount.buildReminderSeries(
    info: StandInAccount.InfoApplication,
    placed: List<OffsetDateTime>?,
    validity: Duration,
): JSONObject? {
    val generatedAt = OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS).minusMinutes(1)
    val validUntil = generatedAt.plus(validity)
    val times = placed ?: profileMinutes(generatedAt, validUntil) ?: return null
    val binding = packageBinding(info, DATA_VERSION)
    val reminders = times.sorted().map { at ->
        val item = JSONObject()
            .put("eventId", "ev_" + sha256("$userId|${info.applicationId}|${info.infoRevision}|$at").take(24))
            .put("alarmAt", at.toString())
            .put("targetAt", at.plusMinutes(5).toString())
            .put("effectUntil", at.plusMinutes(10).toString())
            .put("title", "强提醒")
            .put("body", "日干：" + STEMS[Math.floorMod(ChronoUnit.DAYS.between(LocalDate.of(1949, 10, 1), at.toLocalDate()), 10L).toInt()])
        PROVENANCE.forEach { (key, value) -> item.put(key, value) }
        item.put("contentHash", sha256(item.keys().asSequence().sorted().joinToString("\u001f") { "$it=${item.get(it)}" }))
    }
    val pkg = JSONObject()
        .put("packageId", "rp_" + sha256("$userId|$generatedAt|$times").take(24))
        .put("userId", userId)
        .put("permissionLevel", "ordinary")
        .put("applicationId", info.applicationId)
        .put("infoRevision", info.infoRevision)
        .put("infoHash", info.infoHash)
        .put("generatedAt", generatedAt.toString())
        .put("serverTime", generatedAt.toString())
        .put("validUntil", validUntil.toString())
        .put("dataVersion", DATA_VERSION)
        .put("payload", JSONObject().put("establishedReminders", jsonArray(reminders)))
    pkg.put("contentHash", sha256(pythonCanonical(JSONObject().put("binding", binding).put("package", pkg))))
    val fragments = jsonArray(listOf(JSONObject().put("index", 0).put("package", pkg).put("binding", binding)))
    val manifest = JSONObject()
        .put("seriesId", "rs_" + sha256("$userId|${pkg.getString("contentHash")}").take(24))
        .put("userId", userId)
        .put("applicationId", info.applicationId)
        .put("infoRevision", info.infoRevision)
        .put("infoHash", info.infoHash)
        .put("infoSchemaVersion", ThreeEndProfileV3Schema.VERSION)
        .put("infoSchemaHash", ThreeEndProfileV3Schema.HASH)
        .put("informationNumber", informationNumber())
        .put("ruleVersion", "1")
        .put("engineVersion", PROVENANCE["engineId"])
        .put("dataVersion", DATA_VERSION)
        .put("ruleSourceAuthority", "483")
        .put("ruleSourceDigest", sha256("483|strong-reminder|1"))
        .put("catalogHash", sha256("catalog|1"))
        .put("configHash", sha256("config|1"))
        .put("locationHash", currentLocationHash() ?: sha256("location|$userId"))
        .put("generatedAt", generatedAt.toString())
        .put("validUntil", validUntil.toString())
        .put(
            "fragments",
            jsonArray(
                listOf(
                    JSONObject()
                        .put("index", 0)
                        .put("windowStartSystemMillis", generatedAt.toInstant().toEpochMilli())
                        .put("windowEndInclusiveSystemMillis", validUntil.toInstant().toEpochMilli() - 1)
                        .put("eventCount", reminders.size)
                        .put("packageId", pkg.getString("packageId"))
                        .put("contentHash", pkg.getString("contentHash")),
                ),
            ),
        )
    manifest.put("contentHash", sha256(manifest.keys().asSequence().sorted().joinToString("\u001f") { "$it=${manifest.get(it)}" }))
    return JSONObject().put("manifest", manifest).put("fragments", fragments)
}

/** Each day's occurrence of the saved profile's clock minute ("公历时间" yyyy-MM-dd HH:mm) in the window. */
private fun StandInAccount.profileMinutes(from: OffsetDateTime, until: OffsetDateTime): List<OffsetDateTime>? {
    val clock = activeProfile()?.optString("公历时间")?.takeIf { it.length >= 16 }?.substring(11, 16) ?: return null
    val (hour, minute) = clock.split(":").map { it.toInt() }
    return generateSequence(from.withHour(hour).withMinute(minute).withSecond(0)) { it.plusDays(1) }
        .takeWhile { it.isBefore(until) }
        .filter { !it.isBefore(from) }
        .toList()
}

/** The information number the status names, or one derived from the user id. */
internal fun StandInAccount.informationNumber(): String = (statusFields["informationNumber"] as? String) ?: "N" + sha256(userId).take(12)

/** The binding of an unsigned v1 data package (reminders, FLAME2) to the approved information. */
internal fun StandInAccount.packageBinding(info: StandInAccount.InfoApplication, dataVersion: String): JSONObject = JSONObject()
    .put("contractVersion", PACKAGE_CONTRACT)
    .put("schemaHash", PACKAGE_SCHEMA_HASH)
    .put("informationNumber", informationNumber())
    .put("applicationId", info.applicationId)
    .put("infoRevision", info.infoRevision)
    .put("infoHash", info.infoHash)
    .put("infoSchemaVersion", ThreeEndProfileV3Schema.VERSION)
    .put("infoSchemaHash", ThreeEndProfileV3Schema.HASH)
    .put("dataVersion", dataVersion)
    .put("reminderContractVersion", REMINDER_CONTRACT)

/** Python's json.dumps(sort_keys=True, separators=(",", ":"), ensure_ascii=False). */
internal fun pythonCanonical(value: Any?): String = when (value) {
    null, JSONObject.NULL -> "null"
    is JSONObject -> value.keys().asSequence().sorted().joinToString(",", "{", "}") { pythonString(it) + ":" + pythonCanonical(value.get(it)) }
    is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { pythonCanonical(value.get(it)) }
    is String -> pythonString(value)
    else -> value.toString()
}

private fun pythonString(value: String): String = buildString {
    append('"')
    value.forEach { c ->
        when (c) {
            '"' -> append("\\\"")
            '\\' -> append("\\\\")
            else -> append(c)
        }
    }
    append('"')
}
