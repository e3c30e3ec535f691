/*
 * Keeps per-user series version numbers in private SharedPreferences under keys of the form
 * name:userId, where a missing key reads as 0. Callers pull the server version from a status JSON
 * with versionFromStatus, ask the needs methods whether to act, then record progress with the mark
 * methods. decide is the single rule shared by all three checks.
 */
package com.zalvato.threeendapp.core

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

class ThreeEndFlame2VersionTracker(context: Context) {
    enum class Decision { NONE, DOWNLOAD }

    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun needsPackage(userId: String, serverVersion: Int?): Boolean {
        return decide(serverVersion, applied(userId)) == Decision.DOWNLOAD
    }

    /**
     * True only when no download is due (server equals applied) but the stored receipt differs;
     * e.g. server 3, applied 3, receipted 2 gives true.
     */
    fun needsReceiptOnly(userId: String, serverVersion: Int?): Boolean {
        return decide(serverVersion, applied(userId)) == Decision.NONE &&
            serverVersion != null &&
            serverVersion >= 1 &&
            receipted(userId) != serverVersion
    }

    fun needsFramePackage(userId: String, serverVersion: Int?): Boolean {
        return decide(serverVersion, frameApplied(userId)) == Decision.DOWNLOAD
    }

    fun markFrameApplied(userId: String, version: Int) {
        prefs.edit().putInt(key(userId, KEY_FRAME_APPLIED), version).apply()
    }

    fun markApplied(userId: String, version: Int) {
        prefs.edit().putInt(key(userId, KEY_APPLIED), version).apply()
    }

    fun markReceipted(userId: String, version: Int) {
        prefs.edit().putInt(key(userId, KEY_RECEIPTED), version).apply()
    }

    private fun applied(userId: String): Int = prefs.getInt(key(userId, KEY_APPLIED), 0)

    private fun frameApplied(userId: String): Int = prefs.getInt(key(userId, KEY_FRAME_APPLIED), 0)

    private fun receipted(userId: String): Int = prefs.getInt(key(userId, KEY_RECEIPTED), 0)

    /**
     * E.g. user "u1" with KEY_APPLIED gives "applied:u1", keeping each user's three values apart.
     */
    private fun key(userId: String, name: String): String = "$name:$userId"

    companion object {
        const val PREFS = "three_end_flame2_series_version_v1"
        const val STATUS_FIELD = "flame2SeriesVersion"
        private const val KEY_APPLIED = "applied"
        private const val KEY_FRAME_APPLIED = "frame_applied"
        private const val KEY_RECEIPTED = "receipted"

        @JvmStatic
        fun decide(serverVersion: Int?, appliedVersion: Int): Decision {
            return if (serverVersion != null &&
                serverVersion >= 1 &&
                serverVersion != appliedVersion
            ) Decision.DOWNLOAD else Decision.NONE
        }

        @JvmStatic
        fun versionFromStatus(result: JSONObject): Int? {
            if (!result.has(STATUS_FIELD) || result.isNull(STATUS_FIELD)) {
                return null
            }
            // Only non-negative Int, or Long within Int range, is returned; strings or doubles
            // give null.
            val raw = result.opt(STATUS_FIELD)
            (raw as? Int)?.takeIf { it >= 0 }?.let { return it }
            (raw as? Long)?.takeIf { it >= 0L && it <= Int.MAX_VALUE }?.let { return it.toInt() }
            return null
        }
    }
}
