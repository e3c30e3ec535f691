/*
 * Persists at most one pending profile submission as a single JSON string under one key in private
 * preferences. save overwrites it, load returns it only for a matching origin and user, and clear
 * empties the file. All three methods synchronize on one lock shared by every instance. Writes use
 * commit, so the returned Boolean reports whether the write succeeded.
 */
package com.zalvato.threeendapp.core

import android.content.Context
import org.json.JSONObject

/**
 * Keeps the one profile submission that was sent but not yet confirmed, so a retry reuses the same
 * request id and baselines.
 */
class ThreeEndPendingSubmissionStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Null when nothing is pending or it belongs to another origin or user; unreadable data throws. */
    fun load(baseUrl: String, userId: String): PendingMyInfoSubmission? = synchronized(LOCK) {
        // A missing key means nothing is pending.
        val raw = prefs.getString(KEY, null) ?: return null
        // Malformed JSON or a missing field throws from JSONObject or its getters rather than
        // returning null.
        val json = JSONObject(raw)
        val pending = PendingMyInfoSubmission(
            baseUrl = json.getString("baseUrl"),
            userId = json.getString("userId"),
            schemaVersion = json.getString("schemaVersion"),
            schemaHash = json.getString("schemaHash"),
            contentJson = json.getString("contentJson"),
            requestId = json.getString("requestId"),
            baseRevision = json.getInt("baseRevision"),
            baseContentHash = json.getString("baseContentHash"),
        )
        // save stored the origin in canonical form, so the caller's baseUrl is canonicalized
        // before comparing. A mismatch returns null but leaves the entry stored.
        pending.takeIf { it.baseUrl == ThreeEndAuthorityOrigin.canonical(baseUrl) && it.userId == userId }
    }

    fun save(pending: PendingMyInfoSubmission): Boolean = synchronized(LOCK) {
        val json = JSONObject()
            .put("baseUrl", ThreeEndAuthorityOrigin.canonical(pending.baseUrl))
            .put("userId", pending.userId)
            .put("schemaVersion", pending.schemaVersion)
            .put("schemaHash", pending.schemaHash)
            .put("contentJson", pending.contentJson)
            .put("requestId", pending.requestId)
            .put("baseRevision", pending.baseRevision)
            .put("baseContentHash", pending.baseContentHash)
        // commit writes synchronously, so false means the entry was not persisted.
        prefs.edit().putString(KEY, json.toString()).commit()
    }

    /**
     * Removes every key in this preferences file.
     */
    fun clear(): Boolean = synchronized(LOCK) { prefs.edit().clear().commit() }

    private companion object {
        const val PREFS = "three_end_pending_submission_v1"
        const val KEY = "pending"
        /**
         * Kept in the companion so separate store instances share one lock.
         */
        val LOCK = Any()
    }
}
