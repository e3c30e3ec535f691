/*
 * Keeps one JSON state object per user in a string key-value backend, storing an active flag, the
 * server revision, the enabled and state switches and a list of glyph time windows. applyResponse
 * stores a fetched response, needsFetch compares revisions to decide whether a fetch is due, and
 * select returns a pick only when the stored switches allow it. Every public method reads and
 * writes the backend while holding one lock, so read-modify-write sequences on this instance do
 * not interleave and lose each other's changes.
 */
package com.zalvato.threeendapp.core

import org.json.JSONArray
import org.json.JSONObject

/** Per-account recent chong/he glyph cache. */
internal class ThreeEndChongHeGlyphRecords(
    private val backend: ThreeEndChongGlyphBackend,
) {
    private val lock = Any()

    fun markActive(userId: String, active: Boolean) {
        synchronized(lock) {
            val state = load(userId)
            // Writes only when the flag is missing or different, so repeated calls with the same
            // value cause no backend write.
            if (!state.has(KEY_ACTIVE) || state.optBoolean(KEY_ACTIVE) != active) {
                save(userId, state.put(KEY_ACTIVE, active))
            }
        }
    }

    fun isActive(userId: String): Boolean = synchronized(lock) {
        load(userId).optBoolean(KEY_ACTIVE, false)
    }

    fun needsFetch(userId: String, statusRevision: String?): Boolean = synchronized(lock) {
        // A null revision never triggers a fetch. A missing stored revision reads as an empty
        // string, so any non-null revision then differs and returns true.
        statusRevision != null && load(userId).optString(KEY_REVISION) != statusRevision
    }

    fun applyResponse(userId: String, response: ThreeEndChongHeGlyphContract.Response, nowMillis: Long) {
        synchronized(lock) {
            val array = JSONArray()
            // Keeps items that ended less than an hour before now. With now at 10:00, an item
            // ending at 09:30 is kept and one ending at 08:59 is dropped.
            response.items
                .filter { it.endMillis > nowMillis - RETAIN_ENDED_MILLIS }
                .forEach { item ->
                    array.put(
                        JSONObject()
                            .put("startMillis", item.startMillis)
                            .put("endMillis", item.endMillis)
                            .put("glyph", item.glyph)
                            .put("relation", item.relation)
                            .put("startLocal", item.startLocal)
                            .put("endLocal", item.endLocal)
                            .put("ruleIds", JSONArray(item.ruleIds)),
                    )
                }
            // Merges into the existing state, replacing the item list wholesale and marking the
            // user active.
            save(
                userId,
                load(userId)
                    .put(KEY_ACTIVE, true)
                    .put(KEY_REVISION, response.revision)
                    .put(KEY_ENABLED, response.enabled)
                    .put(KEY_STATE, response.state)
                    .put(KEY_SWITCH_VERSION, response.switchVersion)
                    .put(KEY_ITEMS, array),
            )
        }
    }

    fun select(userId: String, nowEpochMillis: Long): ThreeEndChongHeGlyphContract.Pick? = synchronized(lock) {
        val state = load(userId)
        // Requires active and enabled to be true and state not "off"; missing flags count as
        // false.
        if (!state.optBoolean(KEY_ACTIVE, false) ||
            !state.optBoolean(KEY_ENABLED, false) ||
            state.optString(KEY_STATE) == "off"
        ) return null
        ThreeEndChongHeGlyphContract.select(items(state), nowEpochMillis)
    }

    internal fun snapshotForTest(userId: String): JSONObject = synchronized(lock) { load(userId) }

    private fun items(state: JSONObject): List<ThreeEndChongHeGlyphContract.Item> {
        val array = state.optJSONArray(KEY_ITEMS) ?: return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                // Entries that are not JSON objects are skipped. Missing fields become 0 or empty
                // strings.
                val item = array.optJSONObject(index) ?: continue
                add(
                    ThreeEndChongHeGlyphContract.Item(
                        startMillis = item.optLong("startMillis"),
                        endMillis = item.optLong("endMillis"),
                        glyph = item.optString("glyph"),
                        relation = item.optString("relation"),
                        startLocal = item.optString("startLocal"),
                        endLocal = item.optString("endLocal"),
                        ruleIds = item.optJSONArray("ruleIds")
                            ?.let { ids -> (0 until ids.length()).map(ids::optString) }
                            .orEmpty(),
                    ),
                )
            }
        }
    }

    /**
     * A missing or unparsable stored value yields an empty object, so callers start from blank
     * state.
     */
    private fun load(userId: String): JSONObject = backend.read(key(userId))
        ?.let { runCatching { JSONObject(it) }.getOrNull() }
        ?: JSONObject()

    private fun save(userId: String, state: JSONObject) {
        backend.write(key(userId), state.toString())
    }

    private fun key(userId: String) = "he:$userId"

    private companion object {
        const val KEY_ACTIVE = "active"
        const val KEY_REVISION = "revision"
        const val KEY_ENABLED = "enabled"
        const val KEY_STATE = "state"
        const val KEY_SWITCH_VERSION = "switchVersion"
        const val KEY_ITEMS = "items"
        /**
         * One hour in milliseconds.
         */
        const val RETAIN_ENDED_MILLIS = 60L * 60L * 1000L
    }
}
