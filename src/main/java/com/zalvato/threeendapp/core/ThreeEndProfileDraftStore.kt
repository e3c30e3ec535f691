package com.zalvato.threeendapp.core

import android.content.Context
import org.json.JSONObject

/**
 * Keeps unsaved profile form drafts in private preferences, one per slot (e.g. "new:primary"),
 * each bound to the origin and user it was typed for.
 */
class ThreeEndProfileDraftStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Null when nothing is stored for the slot or it belongs to another origin or user; unreadable data throws. */
    fun load(baseUrl: String, userId: String, slot: String): ThreeEndProfileDraft? = synchronized(LOCK) {
        val raw = prefs.getString(KEY_PREFIX + slot, null) ?: return null
        val json = JSONObject(raw)
        val draft = ThreeEndProfileDraft(
            baseUrl = json.getString("baseUrl"),
            userId = json.getString("userId"),
            schemaVersion = json.getString("schemaVersion"),
            schemaHash = json.getString("schemaHash"),
            slot = json.getString("slot"),
            rowsJson = json.getString("rowsJson"),
            uiStateJson = json.getString("uiStateJson"),
        )
        draft.takeIf { it.baseUrl == ThreeEndAuthorityOrigin.canonical(baseUrl) && it.userId == userId && it.slot == slot }
    }

    fun save(draft: ThreeEndProfileDraft): Boolean = synchronized(LOCK) {
        val json = JSONObject()
            .put("baseUrl", ThreeEndAuthorityOrigin.canonical(draft.baseUrl))
            .put("userId", draft.userId)
            .put("schemaVersion", draft.schemaVersion)
            .put("schemaHash", draft.schemaHash)
            .put("slot", draft.slot)
            .put("rowsJson", draft.rowsJson)
            .put("uiStateJson", draft.uiStateJson)
        prefs.edit().putString(KEY_PREFIX + draft.slot, json.toString()).commit()
    }

    /** Removes the slot's draft when it belongs to this origin and user; true when none is left. */
    fun clearFor(baseUrl: String, userId: String, slot: String): Boolean = synchronized(LOCK) {
        // An unreadable draft is removed too; another user's draft in the slot is left alone.
        val ours = runCatching { load(baseUrl, userId, slot) }.fold({ it != null }, { true })
        !ours || prefs.edit().remove(KEY_PREFIX + slot).commit()
    }

    fun clear(): Boolean = synchronized(LOCK) { prefs.edit().clear().commit() }

    private companion object {
        const val PREFS = "three_end_profile_drafts_v1"
        const val KEY_PREFIX = "draft:"
        val LOCK = Any()
    }
}
