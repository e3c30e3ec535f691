package com.zalvato.threeendapp.core

import android.content.Context

/**
 * When each package lane was last refreshed from the server, kept per lane in private
 * preferences. A location change makes the business lanes (reminder, flame2) due again; clear
 * forgets every lane.
 */
internal class ThreeEndPackageRefreshCadence(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun invalidateBusinessLanesForLocationChange() {
        prefs.edit().apply { ThreeEndDataPackageLane.entries.forEach { remove(it.name) } }.apply()
    }

    /** A lane never refreshed, or invalidated since, is due. */
    fun isDue(lane: ThreeEndDataPackageLane): Boolean = !prefs.contains(lane.name)

    fun markRefreshed(lane: ThreeEndDataPackageLane) {
        prefs.edit().putLong(lane.name, System.currentTimeMillis()).apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }

    private companion object {
        const val PREFS = "three_end_package_refresh_cadence_v1"
    }
}
