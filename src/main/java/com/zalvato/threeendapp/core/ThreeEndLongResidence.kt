/*
 * Converts long-residence server responses and locally known runtime locations into a View, and
 * builds location JSON payloads. parse accepts a response only when its contract version and state
 * match the constants, and otherwise returns UNKNOWN. fromRuntimeLocation turns a named local
 * location into an applied view that is not server-backed. displayText maps any View, including
 * UNKNOWN, to the text shown in the row.
 */
package com.zalvato.threeendapp.core

import org.json.JSONObject

object ThreeEndLongResidence {
    const val CONTRACT_VERSION = "c483-long-residence-v1"
    const val STATE_NONE = "none"
    const val STATE_PENDING = "pending"
    const val STATE_APPLIED = "applied"
    const val ROW_LABEL = "地点（长期居住区）"
    const val UNSET_TEXT = "未填"
    const val PENDING_SUFFIX = "（审批通过后生效）"

    data class View(
        val serverReady: Boolean,
        val state: String,
        val accountStatus: String,
        val locationName: String,
        val locationHash: String,
    ) {
        /**
         * This compares against the literal "active", so UNKNOWN's empty status is never active.
         */
        val active: Boolean get() = accountStatus == "active"
        val pending: Boolean get() = state == STATE_PENDING
        /**
         * A view needs both a non-none state and a non-blank name; a pending view with a blank
         * name still counts as having no value.
         */
        val hasValue: Boolean get() = state != STATE_NONE && locationName.isNotBlank()
    }

    /**
     * This is the fallback for every rejected input in parse and fromRuntimeLocation. serverReady
     * is false, so it never passes as a valid server answer.
     */
    @JvmField
    val UNKNOWN = View(
        serverReady = false,
        state = STATE_NONE,
        accountStatus = "",
        locationName = "",
        locationHash = "",
    )

    @JvmStatic
    fun cityPickerLocation(entry: ThreeEndLocationEntry): JSONObject =
        location(entry.fullName, entry.latitude, entry.longitude, entry.timeZoneId, "CITY_PICKER")

    /**
     * The payload's contractVersion is fixed and differs from CONTRACT_VERSION. Coordinates stay
     * as the strings given.
     */
    @JvmStatic
    fun location(
        locationName: String,
        latitude: String,
        longitude: String,
        timezone: String,
        source: String,
    ): JSONObject = JSONObject()
        .put("contractVersion", "runtime-location-v2")
        .put("locationName", locationName)
        .put("latitude", latitude)
        .put("longitude", longitude)
        .put("timezone", timezone)
        .put("source", source)

    @JvmStatic
    fun parse(response: JSONObject?): View {
        // optString yields an empty string for a missing key, so a response without a version also
        // falls back to UNKNOWN.
        if (response == null || response.optString("contractVersion") != CONTRACT_VERSION) return UNKNOWN
        val state = response.optString("state")
        // An unrecognised or missing state is rejected outright rather than being mapped to none.
        if (state !in setOf(STATE_NONE, STATE_PENDING, STATE_APPLIED)) return UNKNOWN
        val longResidence = response.optJSONObject("longResidence")
        val locationName = longResidence?.optString("locationName").orEmpty().trim()
        val locationHash = longResidence?.optString("locationHash").orEmpty().trim()
        // A pending or applied state without a longResidence object, or with a name that is blank
        // after trimming, is downgraded to none. For example, a response with state "pending" and
        // no longResidence yields state none.
        val hasRequiredValue = state == STATE_NONE || (longResidence != null && locationName.isNotEmpty())
        return View(
            serverReady = true,
            state = if (hasRequiredValue) state else STATE_NONE,
            accountStatus = response.optString("accountStatus"),
            locationName = if (state == STATE_NONE) "" else locationName,
            locationHash = if (state == STATE_NONE) "" else locationHash,
        )
    }

    @JvmStatic
    fun fromRuntimeLocation(location: JSONObject?): View {
        val locationName = location?.optString("locationName").orEmpty().trim()
        if (locationName.isEmpty()) return UNKNOWN
        return View(
            serverReady = false,
            state = STATE_APPLIED,
            accountStatus = "active",
            locationName = locationName,
            locationHash = location?.optString("locationHash").orEmpty().trim(),
        )
    }

    @JvmStatic
    fun displayText(view: View): String = when {
        // This check comes first, so a view with no usable name shows the unset text even when its
        // state is pending.
        !view.hasValue -> UNSET_TEXT
        view.pending -> view.locationName + PENDING_SUFFIX
        else -> view.locationName
    }
}
