/*
 * Validates a reminder execution receipt when it is built and turns it into the JSON body used for
 * upload. Every identifier, the state, the device hash and the timestamp are checked in `init`.
 * The `requestId` must equal a SHA-256 value derived from the other fields, so the same origin,
 * user, event, schedule, state and package always yield the same id.
 */
package com.zalvato.threeendapp.core

import java.security.MessageDigest
import java.time.OffsetDateTime
import org.json.JSONObject

data class ThreeEndReminderExecutionReceipt(
    val authorityOrigin: String,
    val userId: String,
    val requestId: String,
    val eventId: String,
    val state: String,
    val occurredAt: String,
    val scheduleId: String,
    val packageId: String,
    val deviceIdHash: String,
) {
    init {
        // The origin must already be in canonical form; an origin that canonicalises to different
        // text is rejected.
        require(ThreeEndAuthorityOrigin.canonical(authorityOrigin) == authorityOrigin) { "reminder_receipt_origin_invalid" }
        require(ID.matches(userId) && ID.matches(requestId) && ID.matches(eventId) && ID.matches(scheduleId) && ID.matches(packageId)) {
            "reminder_receipt_identity_invalid"
        }
        require(state in STATES) { "reminder_receipt_state_invalid" }
        require(HASH.matches(deviceIdHash)) { "reminder_receipt_device_invalid" }
        // Unparseable text throws `DateTimeParseException` rather than the
        // `IllegalArgumentException` from `require`; parsed times must fall on a whole second.
        require(OffsetDateTime.parse(occurredAt).nano == 0) { "reminder_receipt_time_invalid" }
        // The request id is recomputed from the fields, so a caller cannot pair one receipt's id
        // with another receipt's fields.
        require(requestId == deterministicRequestId(authorityOrigin, userId, eventId, state, scheduleId, packageId)) { "reminder_receipt_request_id_invalid" }
    }

    /**
     * `authorityOrigin` and `userId` are left out of the body and travel only inside the hashed
     * request id.
     */
    fun networkBody(): JSONObject = JSONObject()
        .put("requestId", requestId)
        .put("eventId", eventId)
        .put("state", state)
        .put("occurredAt", occurredAt)
        .put("scheduleId", scheduleId)
        .put("packageId", packageId)
        .put("deviceIdHash", deviceIdHash)

    companion object {
        const val SCHEDULED = "scheduled"
        const val TRIGGERED = "triggered"
        const val ACKNOWLEDGED = "acknowledged"
        const val CANCELLED = "cancelled"
        internal val STATES = setOf(SCHEDULED, TRIGGERED, ACKNOWLEDGED, CANCELLED)
        // Allows 1 to 192 characters, starting with a letter or digit.
        internal val ID = Regex("^[A-Za-z0-9][A-Za-z0-9._:-]{0,191}$")
        internal val HASH = Regex("^[0-9a-f]{64}$")

        internal fun deterministicRequestId(
            authorityOrigin: String,
            userId: String,
            eventId: String,
            state: String,
            scheduleId: String,
            packageId: String,
        ): String = "rra_" + sha256(listOf(authorityOrigin, userId, eventId, scheduleId, state, packageId).joinToString("\u001f"))

        // Gives 64 lowercase hex characters; `and 0xFF` stops negative bytes from printing as
        // sign-extended values.
        private fun sha256(value: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest(value.toByteArray())
                .joinToString(separator = "") { "%02x".format(it.toInt() and 0xFF) }
    }
}
