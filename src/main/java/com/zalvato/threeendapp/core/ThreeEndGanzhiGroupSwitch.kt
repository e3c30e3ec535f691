/*
 * Reads a visibility flag from a status JSON, saves it per user in private SharedPreferences, and
 * serves it from a volatile in-memory record. record writes the flag, or clears both keys on null,
 * and then updates the cache. visible restores the cache lazily, once, under a lock with a double
 * check, and falls back to the default true. restore drops a stored flag unless its user matches
 * the current session's user.
 */
package com.zalvato.threeendapp.core

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * 干支组可见性开关的本地快照；只保存开关，不保存干支帧。
 */
object ThreeEndGanzhiGroupSwitch {
    const val STATUS_FIELD = "ganzhiGroupVisible"
    const val PREFS = "three_end_ganzhi_group_switch_v1"
    const val KEY_USER = "user_id"
    const val KEY_VISIBLE = "visible"
    const val DEFAULT_VISIBLE = true
    @Volatile
    private var cached: Record? = null
    @Volatile
    private var loaded = false

    @JvmStatic
    fun fromStatus(result: JSONObject): Boolean? {
        // Only a real JSON boolean counts. A missing field, JSON null, or a string value such as
        // "true" each yield null.
        return if (result.has(STATUS_FIELD) && !result.isNull(STATUS_FIELD)) {
            when (val value = result.opt(STATUS_FIELD)) {
                is Boolean -> value
                else -> null
            }
        } else {
            null
        }
    }

    @JvmStatic
    fun record(context: Context, userId: String, visible: Boolean?) {
        if (userId.isBlank()) return
        val next = visible?.let { Record(userId, it) } ?: EMPTY
        // The write is skipped only when the cache is already loaded and equals the new record, so
        // the first call after start or reset always writes.
        if (loaded && cached == next) return
        val editor = prefs(context).edit()
        if (visible == null) {
            editor.remove(KEY_USER).remove(KEY_VISIBLE)
        } else {
            editor.putString(KEY_USER, userId).putBoolean(KEY_VISIBLE, visible)
        }
        editor.apply()
        cached = next
        loaded = true
    }

    @JvmStatic
    fun visible(context: Context): Boolean {
        if (!loaded) {
            synchronized(this) {
                if (!loaded) {
                    cached = restore(context)
                    loaded = true
                }
            }
        }
        return (cached ?: EMPTY).visible
    }

    private fun restore(context: Context): Record {
        val prefs = prefs(context)
        val userId = prefs.getString(KEY_USER, null)?.takeIf(String::isNotBlank) ?: return EMPTY
        if (!prefs.contains(KEY_VISIBLE)) return EMPTY
        // The stored switch only applies when it belongs to the current session's user.
        val current = runCatching {
            val sessions = ThreeEndSessionStore(context.applicationContext)
            sessions.load()?.userId ?: sessions.authorityBinding()?.userId
        }.getOrNull()
        // If the session lookup fails or finds no user, current is null. Null never equals the
        // non-blank stored id, so the default applies.
        if (current != userId) return EMPTY
        return Record(userId, prefs.getBoolean(KEY_VISIBLE, DEFAULT_VISIBLE))
    }

    private fun prefs(context: Context): SharedPreferences {
        return context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    private data class Record(val userId: String, val visible: Boolean)

    private val EMPTY = Record("", DEFAULT_VISIBLE)

    @JvmStatic
    internal fun resetForTest() {
        cached = null
        loaded = false
    }
}
