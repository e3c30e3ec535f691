/*
 * Caches one user's latitude and longitude, tied to a location hash, and turns them into a display
 * string with six decimals. remember stores the raw strings from a JSON object. text formats them
 * only while both the user id and the hash match what was stored, and returns an empty string
 * otherwise.
 */
package com.zalvato.threeendapp.core.watch

import android.content.Context
import java.math.BigDecimal
import java.math.RoundingMode
import org.json.JSONObject

object ThreeEndWatchLocationCoordinate {
    private const val PREFS = "three_end_watch_location_coordinate_v1"
    private const val KEY_USER = "user_id"
    private const val KEY_HASH = "location_hash"
    private const val KEY_LAT = "latitude"
    private const val KEY_LON = "longitude"

    fun remember(context: Context, userId: String, value: JSONObject) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val lat = value.optString("latitude")
        val lon = value.optString("longitude")
        val hash = value.optString("locationHash")
        // Missing keys read as empty strings and fail format, so incomplete or out-of-range input
        // clears the whole cache instead of keeping an old coordinate.
        if (userId.isBlank() || hash.isBlank() || format(lat, lon).isEmpty()) {
            prefs.edit().clear().apply()
            return
        }
        prefs.edit()
            .putString(KEY_USER, userId)
            .putString(KEY_HASH, hash)
            .putString(KEY_LAT, lat)
            .putString(KEY_LON, lon)
            .apply()
    }

    fun text(context: Context, userId: String, locationHash: String): String {
        if (userId.isBlank() || locationHash.isBlank()) return ""
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getString(KEY_USER, "") != userId) return ""
        if (prefs.getString(KEY_HASH, "") != locationHash) return ""
        return format(
            prefs.getString(KEY_LAT, "").orEmpty(),
            prefs.getString(KEY_LON, "").orEmpty(),
        )
    }

    internal fun format(latitude: String, longitude: String): String {
        val lat = latitude.trim().toBigDecimalOrNull() ?: return ""
        val lon = longitude.trim().toBigDecimalOrNull() ?: return ""
        // Exact bounds such as 90 or -180 pass, and anything beyond them yields an empty string.
        if (lat.abs() > BigDecimal(90) || lon.abs() > BigDecimal(180)) return ""
        return "纬${lat.six()}  经${lon.six()}"
    }

    /**
     * Rounds half up to six places and avoids exponent notation, so 31.2304567 becomes 31.230457
     * and 121.5 becomes 121.500000.
     */
    private fun BigDecimal.six(): String =
        setScale(6, RoundingMode.HALF_UP).toPlainString()
}
