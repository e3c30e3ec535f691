package com.zalvato.threeendapp.core.location

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * Per-account locate settings with a local-first, dirty-flagged cache.
 *
 * [saveLocal] marks the cache `dirty` ("edited but not yet confirmed by the server");
 * [saveFromServer] stores a server-confirmed value and clears the flag.
 *
 * Keyed by `userId` (multi-account).
 */
class ThreeEndLocationSettingsStore(context: Context) {
        private val prefs =
                context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        /** Cached settings for [userId]; [ThreeEndLocationSettings.TEST_DEFAULT] when never set or unreadable. */
        fun load(userId: String?): ThreeEndLocationSettings {
                // A key that was never written returns the default without touching the dirty
                // flag.
                val raw = prefs.getString(key(userId), null) ?: return ThreeEndLocationSettings.TEST_DEFAULT
                // Malformed JSON, or a fromWire that throws, also falls back to the default
                // instead of crashing; the stored string is left in place.
                return runCatching { ThreeEndLocationSettings.fromWire(JSONObject(raw)) }
                        .getOrNull()
                        ?: ThreeEndLocationSettings.TEST_DEFAULT
        }

        /** True when the cache was edited locally but not yet confirmed by the server. */
        fun isDirty(userId: String?): Boolean = prefs.getBoolean(key(userId) + ".dirty", false)

        /**
         * Persist a local edit and mark it dirty.
         * Sets `updatedAtMs = now`.
         */
        fun saveLocal(
                userId: String?,
                value: ThreeEndLocationSettings,
                nowMs: Long = System.currentTimeMillis(),
        ) {
                // Normalizing before stamping means the cached value is always the normalized
                // form, and any updatedAtMs on the incoming value is replaced by nowMs.
                val stamped = value.normalized().copy(updatedAtMs = nowMs)
                // Value and dirty flag go through one editor, so they are committed together.
                prefs.edit()
                        .putString(key(userId), ThreeEndLocationSettings.toWire(stamped).toString())
                        .putBoolean(key(userId) + ".dirty", true)
                        .apply()
        }

        /**
         * Persist a server-confirmed value. Clears dirty.
         */
        fun saveFromServer(userId: String?, value: ThreeEndLocationSettings) {
                // Unlike saveLocal, this keeps the server's own updatedAtMs rather than stamping
                // it.
                prefs.edit()
                        .putString(key(userId), ThreeEndLocationSettings.toWire(value.normalized()).toString())
                        .putBoolean(key(userId) + ".dirty", false)
                        .apply()
        }

        /** A no-account user stores under a stable "_local" bucket. */
        private fun key(userId: String?): String {
                // Null, empty and whitespace-only ids all share one bucket; "u1" gives
                // "settings.u1" and "settings.u1.dirty".
                val bucket = userId?.takeIf { it.isNotBlank() } ?: "_local"
                return "settings.$bucket"
        }

        companion object {
                /**
                 * Changing this file name leaves existing caches unread.
                 */
                const val PREFS = "three_end_client_location_settings_v1"
        }
}
