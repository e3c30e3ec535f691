package com.zalvato.threeendapp.core.quiet

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * 免打扰跳过记录：按提醒 id 去重，最多保留 [MAX_ENTRIES] 条；有未看过的记录时铃铛显示红点。
 */
object ThreeEndQuietSkipLog {

    private const val PREFS = "three_end_quiet_skip_log_v1"
    private const val KEY_ENTRIES = "entries"
    private const val KEY_UNSEEN = "unseen"
    private const val MAX_ENTRIES = 50

    @Synchronized
    internal fun append(context: Context, skipped: List<ThreeEndQuietSkip.Skipped>) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val old = runCatching { JSONArray(prefs.getString(KEY_ENTRIES, "[]")) }.getOrDefault(JSONArray())
        val ids = skipped.map { it.reminderId }.toSet()
        val kept = (0 until old.length()).map { old.getJSONObject(it) }
            .filter { it.optString("reminderId") !in ids }
        val added = skipped.map {
            JSONObject()
                .put("reminderId", it.reminderId)
                .put("remindAtMs", it.remindAtMs)
                .put("title", it.title)
                .put("body", it.body)
        }
        val entries = JSONArray()
        (kept + added).takeLast(MAX_ENTRIES).forEach { entries.put(it) }
        prefs.edit().putString(KEY_ENTRIES, entries.toString()).putBoolean(KEY_UNSEEN, true).commit()
    }

    fun hasUnseen(context: Context): Boolean =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_UNSEEN, false)
}
