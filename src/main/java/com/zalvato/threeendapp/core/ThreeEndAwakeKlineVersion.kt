package com.zalvato.threeendapp.core

import org.json.JSONObject

/**
 * Holds the awake-kline version read from a status response.
 *
 * [fromStatus] reads it out of the parsed status body, and [record] / [current]
 * keep the most recently observed value in process memory.
 *
 * The value is `null` until a status has been recorded for the account.
 */
object ThreeEndAwakeKlineVersion {

    /** The status-JSON field name holding the version. */
    const val STATUS_FIELD: String = "awakeKlineVersion"

    /**
     * Parses the version out of a status JSON body.
     *
     * Returns `null` when the field is absent, JSON `null`, or not a
     * non-negative integer.
     */
    @JvmStatic
    fun fromStatus(result: JSONObject): Int? {
        if (!result.has(STATUS_FIELD) || result.isNull(STATUS_FIELD)) return null
        return when (val raw = result.opt(STATUS_FIELD)) {
            is Int -> raw.takeIf { it >= 0 }
            is Long -> raw.takeIf { it in 0..Int.MAX_VALUE }?.toInt()
            else -> null
        }
    }

    /**
     * One slot shared by all accounts. Storing userId and version as one pair means readers never
     * see halves from different records.
     */
    @Volatile
    private var latest: Pair<String, Int?>? = null

    /** Records the version observed from a status response for [userId]. */
    @JvmStatic
    fun record(userId: String, version: Int?) {
        latest = userId to version
    }

    /**
     * The most recently recorded version for [userId] in this process, or `null`
     * if none has been recorded for that account (or it was `null`).
     * Recording for a different account replaces the stored value.
     */
    @JvmStatic
    fun current(userId: String): Int? {
        val snapshot = latest ?: return null
        // A record for another account reads as null.
        return if (snapshot.first == userId) snapshot.second else null
    }
}
