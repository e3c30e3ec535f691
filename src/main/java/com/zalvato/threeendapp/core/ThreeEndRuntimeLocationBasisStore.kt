/*
 * Stores at most one validated location record as JSON in private shared preferences, tied to a
 * user id. save writes only when no record exists and the store has not been consumed, so the
 * first accepted record is kept. load returns the record only for the matching user, after
 * re-verifying it and checking that updatedAt is no later than trustedNow and at most 72 hours
 * before it, and any failure becomes null. markSignedActive deletes the record and sets a consumed
 * flag that blocks all later saves and loads until clear wipes the whole file.
 */
package com.zalvato.threeendapp.core

import android.content.Context
import android.content.SharedPreferences

import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId

import org.json.JSONObject

class ThreeEndRuntimeLocationBasisStore(context: Context) {

    private val preferences = context.applicationContext.getSharedPreferences(
        PREFERENCES,
        Context.MODE_PRIVATE
    )

    fun save(userId: String, value: JSONObject) {
        // Saves after consumption, or over an existing value, return silently without an error.
        if (preferences.getBoolean(KEY_CONSUMED, false)) return
        if (preferences.contains(KEY_VALUE)) return
        val verified = verify(userId, value)
        val committed = preferences.edit()
            .putString(KEY_USER_ID, userId)
            .putString(KEY_VALUE, verified.toString())
            .commit()
        // commit is synchronous, and a false result becomes an IllegalStateException for the
        // caller.
        if (!committed) error("runtime_location_basis_store_failed")
    }

    fun load(
        expectedUserId: String,
        trustedNow: Instant = Instant.now()
    ): JSONObject? = try {
        when {
            preferences.getBoolean(KEY_CONSUMED, false) -> null
            preferences.getString(KEY_USER_ID, "") != expectedUserId -> null
            else -> preferences.getString(KEY_VALUE, null)?.let { raw ->
                val value = verify(expectedUserId, JSONObject(raw))
                val updated = OffsetDateTime.parse(value.getString("updatedAt")).toInstant()
                // For example, a record updated 73 hours before trustedNow is rejected, one
                // updated exactly 72 hours before passes because the comparison is strict, and any
                // future timestamp is rejected.
                if (updated.isAfter(trustedNow) ||
                    Duration.between(updated, trustedNow) > LEGACY_WINDOW
                ) {
                    error("runtime_location_legacy_expired")
                }
                value
            }
        }
    } catch (_: Throwable) {
        null
    }

    fun markSignedActive() {
        val committed = preferences.edit()
            .remove(KEY_USER_ID)
            .remove(KEY_VALUE)
            .putBoolean(KEY_CONSUMED, true)
            .commit()
        if (!committed) error("runtime_location_legacy_consume_failed")
    }

    fun clear() {
        val committed = preferences.edit().clear().commit()
        if (!committed) error("runtime_location_basis_clear_failed")
    }

    /**
     * Throws on the first failed check, through require or through java.time parsing, and
     * otherwise returns a copy of the input.
     */
    private fun verify(userId: String, value: JSONObject): JSONObject {
        require(userId.isNotBlank()) { "runtime_location_user_invalid" }
        require(value.optString("contractVersion") == "runtime-location-v2") {
            "runtime_location_contract_invalid"
        }
        require(value.optString("locationName").trim().isNotBlank()) {
            "runtime_location_name_invalid"
        }
        // optString turns numbers into text, so both numeric and string coordinates parse, while a
        // missing value gives null and fails the check.
        val latitude = value.optString("latitude").toDoubleOrNull()
        val longitude = value.optString("longitude").toDoubleOrNull()
        require(latitude != null && latitude.isFinite() && latitude in -90.0..90.0) {
            "runtime_location_coordinate_invalid"
        }
        require(longitude != null && longitude.isFinite() && longitude in -180.0..180.0) {
            "runtime_location_coordinate_invalid"
        }
        // The result is discarded, and only the exception from an invalid or missing zone id
        // matters.
        ZoneId.of(value.optString("timezone"))
        require(LOWER_SHA256.matches(value.optString("locationHash"))) {
            "runtime_location_hash_invalid"
        }
        val updatedAt = OffsetDateTime.parse(value.getString("updatedAt"))
        // Only a zero offset with whole seconds is accepted, so T10:00:00Z passes while
        // T10:00:00+02:00 or T10:00:00.5Z fails.
        require(updatedAt.offset.totalSeconds == 0 && updatedAt.nano == 0) {
            "runtime_location_updated_at_invalid"
        }
        // Serializing and reparsing gives a new object, so later changes to the argument do not
        // affect the stored or returned value.
        return JSONObject(value.toString())
    }

    private companion object {
        const val PREFERENCES = "three_end_runtime_location_basis_v1"
        const val KEY_USER_ID = "user_id"
        const val KEY_VALUE = "value"
        const val KEY_CONSUMED = "signed_active_consumed"
        val LEGACY_WINDOW: Duration = Duration.ofHours(72)
        val LOWER_SHA256 = Regex("^[0-9a-f]{64}$")
    }
}
