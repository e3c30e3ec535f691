/*
 * Part of the three-end API stand-in (see ThreeEndStandInServer): client location reports and
 * settings (contract c483-client-location-settings-v1), and the feedback conversation (messages
 * with a real per-day quota, operator replies, unread counts). Everything is kept per account in
 * StandInAccount.data and computed from what the app sent.
 *
 * Stand-in calls for tests and the README (not part of the app's API):
 *   GET  /standin/location          (bearer) -> {reports[], refused, settings}
 *   POST /standin/location/limit    (bearer) {perHour} -> the account's report limit per hour
 *   POST /standin/feedback/reply    {messageId, text, kind?} -> an operator reply to a message
 */
package com.zalvato.threeendapp.standin

import com.zalvato.threeendapp.standin.ThreeEndStandInServer.ApiError
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

private const val LOCATION_CONTRACT = "c483-client-location-settings-v1"
private const val FEEDBACK_DAILY_LIMIT = 200
private const val FEEDBACK_TEXT_MAX = 100
private const val FEEDBACK_PER_MINUTE = 5
private val FEEDBACK_DAY_ZONE: ZoneId = ZoneId.of("Asia/Shanghai")
private val FREQUENCIES = setOf(0, 15, 30, 60, 120, 360)
private val SATISFACTIONS = setOf("satisfied", "neutral", "unsatisfied")
private val TIME = Regex("^([01]\\d|2[0-3]):[0-5]\\d$")

private class LocationData {
    val reports = mutableListOf<JSONObject>()
    var refused = 0
    var perHour = 120
    var settings: JSONObject? = null
}

private class FeedbackMessage(val id: Long, val clientMessageId: String, val body: JSONObject, val createdAt: Instant) {
    val replies = mutableListOf<JSONObject>()
    val readReplyIds = mutableSetOf<Long>()
}

private class FeedbackData {
    val messages = mutableListOf<FeedbackMessage>()
}

private val ids = AtomicLong(1000)

private fun StandInAccount.location() = data.getOrPut("location") { LocationData() } as LocationData
private fun StandInAccount.feedback() = data.getOrPut("feedback") { FeedbackData() } as FeedbackData

/** Replies not yet marked read by the app; kept in the status as feedbackUnreadReplies. */
internal fun StandInAccount.feedbackUnreadReplies(): Int = synchronized(feedback()) {
    feedback().messages.sumOf { message -> message.replies.count { it.getLong("id") !in message.readReplyIds } }
}

private fun FeedbackData.remainingToday(now: Instant): Int {
    val day = now.atZone(FEEDBACK_DAY_ZONE).toLocalDate()
    return (FEEDBACK_DAILY_LIMIT - messages.count { it.createdAt.atZone(FEEDBACK_DAY_ZONE).toLocalDate() == day }).coerceAtLeast(0)
}

internal fun ThreeEndStandInServer.installLocationAndFeedback() {
    // -- Location ----------------------------------------------------------------------------

    routeJson("POST", "/api/three/client/location") { request ->
        val location = authenticate(request).location()
        val body = request.body
        val lat = body.optDouble("lat", Double.NaN)
        val lon = body.optDouble("lon", Double.NaN)
        if (!(lat in -90.0..90.0) || !(lon in -180.0..180.0)) invalid("location_invalid")
        val at = runCatching { Instant.parse(body.getString("at")) }.getOrNull() ?: invalid("location_invalid")
        val source = body.optString("source")
        if (source != "gps" && source != "network") invalid("location_invalid")
        if (body.has("accuracy") && body.optDouble("accuracy", -1.0) !in 0.0..100000.0) invalid("location_invalid")
        val now = Instant.now()
        synchronized(location) {
            val lastHour = location.reports.count { Instant.parse(it.getString("receivedAt")).isAfter(now.minusSeconds(3600)) }
            if (lastHour >= location.perHour) {
                location.refused += 1
                throw ApiError(429, "location_rate_limited")
            }
            val stored = JSONObject(body.toString()).put("at", at.toString()).put("receivedAt", now.toString())
            location.reports += stored
            JSONObject().put("accepted", true).put("receivedAt", now.toString())
        }
    }

    routeJson("GET", "/api/three/client/location/settings") { request ->
        val location = authenticate(request).location()
        synchronized(location) {
            JSONObject().put("contractVersion", LOCATION_CONTRACT).put("settings", location.settings ?: JSONObject.NULL)
        }
    }

    route("PUT", "/api/three/client/location/settings") { request ->
        val location = authenticate(request).location()
        val body = request.body
        if (body.optString("contractVersion") != LOCATION_CONTRACT) invalid("location_settings_contract_mismatch")
        val settings = body.optJSONObject("settings") ?: invalid("location_settings_invalid")
        val stored = validLocationSettings(settings)
        synchronized(location) { location.settings = stored }
        ThreeEndStandInServer.Reply(200, JSONObject().put("contractVersion", LOCATION_CONTRACT).put("settings", stored))
    }

    routeJson("GET", "/standin/location") { request ->
        val location = authenticate(request).location()
        synchronized(location) {
            JSONObject()
                .put("reports", JSONArray(location.reports))
                .put("refused", location.refused)
                .put("settings", location.settings ?: JSONObject.NULL)
        }
    }

    routeJson("POST", "/standin/location/limit") { request ->
        val location = authenticate(request).location()
        val perHour = request.body.optInt("perHour", -1).takeIf { it >= 0 } ?: invalid("limit_invalid")
        synchronized(location) { location.perHour = perHour }
        JSONObject().put("perHour", perHour)
    }

    // -- Feedback ----------------------------------------------------------------------------

    routeJson("POST", "/api/three/feedback") { request ->
        val feedback = authenticate(request).feedback()
        val body = request.body
        val clientMessageId = body.optString("clientMessageId").takeIf { it.isNotBlank() } ?: invalid("feedback_invalid")
        val satisfaction = if (body.isNull("satisfaction")) null else body.optString("satisfaction")
        if (satisfaction != null && satisfaction !in SATISFACTIONS) invalid("feedback_invalid")
        val text = body.optString("text").trim()
        if (text.codePointCount(0, text.length) > FEEDBACK_TEXT_MAX) invalid("feedback_text_too_long")
        if (satisfaction == null && text.isEmpty()) invalid("feedback_empty")
        val now = Instant.now()
        synchronized(feedback) {
            // A resent message (same clientMessageId) is answered with the stored one.
            val message = feedback.messages.firstOrNull { it.clientMessageId == clientMessageId } ?: run {
                if (feedback.remainingToday(now) <= 0) throw ApiError(429, "feedback_daily_limit")
                if (feedback.messages.count { it.createdAt.isAfter(now.minusSeconds(60)) } >= FEEDBACK_PER_MINUTE) {
                    throw ApiError(429, "feedback_rate_limited")
                }
                FeedbackMessage(ids.incrementAndGet(), clientMessageId, JSONObject(body.toString()).put("text", text), now)
                    .also { feedback.messages += it }
            }
            JSONObject()
                .put("message", JSONObject().put("id", message.id).put("clientMessageId", clientMessageId).put("createdAt", message.createdAt.toString()))
                .put("remainingToday", feedback.remainingToday(now))
        }
    }

    routeJson("GET", "/api/three/feedback") { request ->
        val account = authenticate(request)
        val feedback = account.feedback()
        synchronized(feedback) {
            val items = feedback.messages.map { message ->
                JSONObject()
                    .put("id", message.id)
                    .put("clientMessageId", message.clientMessageId)
                    .put("satisfaction", message.body.opt("satisfaction") ?: JSONObject.NULL)
                    .put("text", message.body.optString("text"))
                    .put("createdAt", message.createdAt.toString())
                    .put("replies", JSONArray(message.replies))
            }
            JSONObject()
                .put("items", JSONArray(items))
                .put("remainingToday", feedback.remainingToday(Instant.now()))
                .put("unreadReplies", account.feedbackUnreadReplies())
        }
    }

    routeJson("POST", "/api/three/feedback/read") { request ->
        val account = authenticate(request)
        val feedback = account.feedback()
        val read = request.body.optJSONArray("ids") ?: invalid("feedback_read_invalid")
        val wanted = (0 until read.length()).map { read.getLong(it) }.toSet()
        synchronized(feedback) {
            for (message in feedback.messages) {
                message.replies.map { it.getLong("id") }.filter { it in wanted }.let(message.readReplyIds::addAll)
            }
            account.statusFields["feedbackUnreadReplies"] = account.feedbackUnreadReplies()
            JSONObject().put("ok", true).put("unreadReplies", account.feedbackUnreadReplies())
        }
    }

    routeJson("POST", "/standin/feedback/reply") { request ->
        val messageId = request.body.optLong("messageId", -1L)
        val text = request.body.optString("text").trim().takeIf { it.isNotEmpty() } ?: invalid("reply_invalid")
        val account = accounts.values
            .firstOrNull { account -> account.feedback().let { data -> synchronized(data) { data.messages.any { it.id == messageId } } } }
            ?: throw ApiError(404, "feedback_message_not_found")
        val feedback = account.feedback()
        synchronized(feedback) {
            val reply = JSONObject()
                .put("id", ids.incrementAndGet())
                .put("messageId", messageId)
                .put("kind", request.body.optString("kind", "operator"))
                .put("text", text)
                .put("createdAt", OffsetDateTime.now(FEEDBACK_DAY_ZONE).toString())
            feedback.messages.first { it.id == messageId }.replies += reply
            account.statusFields["feedbackUnreadReplies"] = account.feedbackUnreadReplies()
            JSONObject().put("reply", reply)
        }
    }
}

/** The settings as stored: checked against the contract's fields, stamped when the app sent no time. */
private fun validLocationSettings(settings: JSONObject): JSONObject {
    val times = settings.optJSONArray("scheduledTimes") ?: invalid("location_settings_invalid")
    if (times.length() > 12 || (0 until times.length()).any { !TIME.matches(times.optString(it)) }) {
        invalid("location_settings_invalid")
    }
    if (settings.optInt("frequencyMinutes", -1) !in FREQUENCIES) invalid("location_settings_invalid")
    if (settings.optInt("precisionLevel", 0) !in 1..4) invalid("location_settings_invalid")
    if (settings.opt("autoLocate") !is Boolean) invalid("location_settings_invalid")
    val travel = settings.optJSONObject("travelMode") ?: invalid("location_settings_invalid")
    if (travel.opt("enabled") !is Boolean) invalid("location_settings_invalid")
    runCatching { ZoneId.of(settings.optString("timezone")) }.getOrNull() ?: invalid("location_settings_invalid")
    val stored = JSONObject(settings.toString())
    if (stored.isNull("updatedAt")) stored.put("updatedAt", OffsetDateTime.now().toString())
    return stored
}
