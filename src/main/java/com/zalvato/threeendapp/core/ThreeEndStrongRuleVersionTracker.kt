/*
 * Records, per user, which strong-rule series version was last applied, and decides whether a
 * version reported by the server calls for a download. The version comes out of a status JSON
 * through versionFromStatus. needsSeries compares it with the stored value through decide. Until
 * markApplied stores that version, needsSeries keeps returning true for it.
 */
package com.zalvato.threeendapp.core

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

class ThreeEndStrongRuleVersionTracker(context: Context) {
    enum class Decision { NONE, DOWNLOAD }

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(
            PREFS,
            Context.MODE_PRIVATE,
        )

    fun needsSeries(userId: String, serverVersion: Int?): Boolean =
        decide(
            serverVersion,
            applied(userId),
        ) == Decision.DOWNLOAD

    fun markApplied(userId: String, version: Int) {
        prefs.edit().putInt(key(userId), version).apply()
    }

    /**
     * Returns 0 when nothing is stored for the user, so any server version of 1 or more leads to
     * DOWNLOAD.
     */
    private fun applied(userId: String): Int =
        prefs.getInt(key(userId), 0)

    private fun key(userId: String): String = "$KEY_APPLIED:$userId"

    companion object {
        const val PREFS = "three_end_strong_rule_series_version_v1"
        const val STATUS_FIELD = "strongRuleSeriesVersion"
        private const val KEY_APPLIED = "applied"

        /**
         * Any difference triggers a download, including a lower server version: server 3 with
         * applied 5 gives DOWNLOAD, while server 0 or null gives NONE.
         */
        @JvmStatic
        fun decide(serverVersion: Int?, appliedVersion: Int): Decision =
            if (serverVersion != null &&
                serverVersion >= 1 &&
                serverVersion != appliedVersion
            ) {
                Decision.DOWNLOAD
            } else Decision.NONE

        @JvmStatic
        fun versionFromStatus(result: JSONObject): Int? {
            if (!result.has(STATUS_FIELD) || result.isNull(STATUS_FIELD)) {
                return null
            }
            // The number may arrive as Int or Long. Negative values, Longs beyond Int range, and
            // any other type (strings, doubles) all return null.
            return when (val value = result.opt(STATUS_FIELD)) {
                is Int -> if (value >= 0) value else null
                is Long ->
                    if (value in 0L..Int.MAX_VALUE.toLong()) {
                        value.toInt()
                    } else null
                else -> null
            }
        }
    }
}
