package com.zalvato.threeendapp.core

import java.time.LocalDateTime
import org.json.JSONArray
import org.json.JSONObject

/**
 * Per-user record store for the chong glyph effect. Holds the fetched records, this device's
 * ledger states, the latest reported `settingVersion` and server presence, and a
 * receipted-revision marker.
 *
 * One JSON blob per user behind a backend, rewritten under one lock.
 */
class ThreeEndChongGlyphRecords(private val backend: ThreeEndChongGlyphBackend) {
    /**
     * Every read-modify-write holds this lock, so concurrent calls on one instance never lose each
     * other's updates.
     */
    private val lock = Any()

    /** True when [statusRevision] differs from the cached revision. A null `statusRevision`
     * never counts as changed. */
    fun needsFetch(userId: String, statusRevision: String?): Boolean = synchronized(lock) {
        // A cached revision that matches means no fetch, even if it isn't receipted yet.
        // needsReceiptOnly covers that case.
        statusRevision != null && load(userId).optString(KEY_REVISION) != statusRevision
    }

    /** The receipt-only case: the cached revision is the server's current one but isn't receipted yet. */
    fun needsReceiptOnly(userId: String, statusRevision: String?): Boolean = synchronized(lock) {
        statusRevision != null &&
            load(userId).let {
                it.optString(KEY_REVISION) == statusRevision &&
                    it.optString(KEY_RECEIPTED) != statusRevision
            }
    }

    /** The last stored `settingVersion`, 0 when none. */
    fun settingVersion(userId: String): Int = synchronized(lock) {
        load(userId).optInt(KEY_SETTING_VERSION, 0)
    }

    /** Persist the server presence only when it changes (steady state rewrites nothing). */
    fun markServerPresence(userId: String, present: Boolean) = synchronized(lock) {
        val state = load(userId)
        // The has() check makes the first call write even when present is false, which
        // optBoolean's default would otherwise hide.
        if (state.optBoolean(KEY_SERVER_ON, false) != present || !state.has(KEY_SERVER_ON)) {
            save(userId, state.put(KEY_SERVER_ON, present))
        }
    }

    /**
     * Apply a parsed fetch: merge its records into the cache, store the server-derived fields,
     * mark the server present and prune against [nowLocal]. The ledger is kept.
     */
    fun applyResponse(userId: String, response: ThreeEndChongGlyphContract.Response, nowLocal: LocalDateTime) = synchronized(lock) {
        // Ledger states and the receipted marker are left as they were, so a new revision reads as
        // not receipted.
        val state = load(userId)
        val records = state.optJSONObject(KEY_RECORDS) ?: JSONObject()
        // Merges by eventId. Records missing from this response stay until pruned.
        response.items.forEach { records.put(it.eventId, encode(it)) }
        state.put(KEY_RECORDS, records)
        state.put(KEY_REVISION, response.revision)
        state.put(KEY_ENABLED, response.enabled)
        state.put(KEY_SETTING_VERSION, response.settingVersion)
        state.put(KEY_SERVER_ON, true)
        // With nowMillis null, every record ages on the local clock and orphan ledger entries are
        // never dropped here. Only entries whose record is pruned go.
        prune(state, nowLocal, nowMillis = null)
        save(userId, state)
    }

    /**
     * Compared against the cached revision by needsReceiptOnly to stop repeat receipts.
     */
    fun markReceipted(userId: String, revision: String) = synchronized(lock) {
        save(userId, load(userId).put(KEY_RECEIPTED, revision))
    }

    /** Record observed ledger states without targets; see [recordLedgerMarks]. */
    fun recordLedgerStates(userId: String, states: Map<String, String>, nowMillis: Long) =
        recordLedgerMarks(userId, states.mapValues { ThreeEndChongGlyphContract.LedgerMark(it.value, null) }, nowMillis)

    /**
     * State+target marks. A "scheduled" mark is ignored when it carries no target or the event
     * already has a stored entry. An entry keeps its timestamp while its state is unchanged, and a
     * mark without a target keeps the stored `targetAtMs`.
     */
    fun recordLedgerMarks(userId: String, marks: Map<String, ThreeEndChongGlyphContract.LedgerMark>, nowMillis: Long) = synchronized(lock) {
        val state = load(userId)
        val states = state.optJSONObject(KEY_STATES) ?: JSONObject()
        // Dropping a bare or repeated "scheduled" mark keeps it from overwriting a later state or
        // resetting "at".
        val effectiveMarks = marks.filter { (eventId, mark) ->
            !(mark.state == "scheduled" &&
                (mark.targetAtMillis == null || states.has(eventId)))
        }
        // No marks survive, so nothing is loaded into the ledger and nothing is saved.
        if (effectiveMarks.isEmpty()) return@synchronized
        var changed = false
        effectiveMarks.forEach { (eventId, mark) ->
            val existing = states.optJSONObject(eventId)
            val existingTarget = if (existing != null && existing.has("targetAtMs")) existing.optLong("targetAtMs") else null
            val nextTarget = mark.targetAtMillis ?: existingTarget
            // Same state and same target leaves the entry, and its "at", untouched.
            if (existing?.optString("state") == mark.state && existingTarget == nextTarget) return@forEach
            // A new target on an unchanged state reuses the entry, so "at" keeps its first time. A
            // state change starts a fresh entry stamped nowMillis.
            val entry = if (existing != null && existing.optString("state") == mark.state) existing
                        else JSONObject().put("state", mark.state).put("at", nowMillis)
            // The previous target carries over into the new entry even when the state changed.
            nextTarget?.let { entry.put("targetAtMs", it) }
            states.put(eventId, entry)
            changed = true
        }
        if (changed) {
            state.put(KEY_STATES, states)
            save(userId, state)
        }
    }

    /**
     * The glyph selected on [nowLocal]'s clock. Empty when the server is absent or the effect is
     * not enabled.
     */
    fun selectGlyph(userId: String, nowLocal: LocalDateTime): String = synchronized(lock) {
        val state = load(userId)
        // The effect shows only when the last known presence and the server's enabled flag are
        // both true. A state never fetched has neither.
        if (!state.optBoolean(KEY_SERVER_ON, false) || !state.optBoolean(KEY_ENABLED, false)) return@synchronized ""
        ThreeEndChongGlyphContract.selectGlyph(items(state), states(state), nowLocal)
    }

    /**
     * The glyph selected at [nowEpochMillis] over the stored records and ledger marks. Empty when
     * the server is absent or the effect is not enabled.
     */
    fun selectGlyphAt(userId: String, nowEpochMillis: Long): String = synchronized(lock) {
        val state = load(userId)
        if (!state.optBoolean(KEY_SERVER_ON, false) || !state.optBoolean(KEY_ENABLED, false)) return@synchronized ""
        ThreeEndChongGlyphContract.selectGlyphAt(items(state), marks(state), nowEpochMillis)
    }

    /**
     * Frame-time selection over the stored records and ledger marks. Same server-presence and
     * `enabled` gating as [selectGlyphAt].
     */
    fun selectGlyphForFrame(userId: String, frameEpochMillis: Long, nowEpochMillis: Long): String = synchronized(lock) {
        val state = load(userId)
        if (!state.optBoolean(KEY_SERVER_ON, false) || !state.optBoolean(KEY_ENABLED, false)) return@synchronized ""
        ThreeEndChongGlyphContract.selectGlyphForFrame(items(state), marks(state), frameEpochMillis, nowEpochMillis)
    }

    /** Drop expired records, their ledger entries and stale orphan ledger entries; saves only on change. */
    fun prune(userId: String, nowLocal: LocalDateTime, nowMillis: Long) = synchronized(lock) {
        val state = load(userId)
        if (prune(state, nowLocal, nowMillis)) save(userId, state)
    }

    /**
     * Returns a fresh parse of the stored blob, so edits to it aren't saved.
     */
    internal fun snapshotForTest(userId: String): JSONObject = synchronized(lock) {
        load(userId)
    }

    private fun prune(state: JSONObject, nowLocal: LocalDateTime, nowMillis: Long?): Boolean {
        var changed = false
        // Local-clock records are dropped once their target is more than 51 hours (25 + 26) before
        // nowLocal, not 25.
        val cutoff = nowLocal.minusHours(25L)
        val records = state.optJSONObject(KEY_RECORDS)
        val removed = mutableSetOf<String>()
        // Read before any removal, so a pruned record's target still decides its own drop.
        val realTargets = marks(state).mapValues { it.value.targetAtMillis } // one JSON walk
        // Keys are copied to a list first because records are removed while iterating.
        records?.keys()?.asSequence()?.toList()?.forEach { eventId ->
            val item = records.optJSONObject(eventId)
            val target = item?.let { ThreeEndChongGlyphContract.parseTargetLocal(it.optString("targetLocal")) }
            val realTarget = realTargets[eventId]
            val drop = when {
                target == null -> true
                // Events with a stored real target age on the device clock (25h).
                realTarget != null && nowMillis != null ->
                    nowMillis - realTarget > 90_000_000L
                else -> target.isBefore(cutoff.minusHours(26L))
            }
            if (drop) {
                records.remove(eventId)
                removed.add(eventId)
                changed = true
            }
        }
        // Ledger entries go with their pruned records, or when orphaned and older than 26h.
        val states = state.optJSONObject(KEY_STATES)
        states?.keys()?.asSequence()?.toList()?.forEach { eventId ->
            val timestamp = states.optJSONObject(eventId)?.optLong("at") ?: 0L
            val orphanStale = (records == null || !records.has(eventId)) &&
                nowMillis != null && nowMillis - timestamp > 93_600_000L
            if (eventId in removed || orphanStale) {
                states.remove(eventId)
                changed = true
            }
        }
        return changed
    }

    private fun items(state: JSONObject): List<ThreeEndChongGlyphContract.Item> {
        val records = state.optJSONObject(KEY_RECORDS) ?: return emptyList()
        return records.keys().asSequence().mapNotNull { eventId ->
            val item = records.optJSONObject(eventId) ?: return@mapNotNull null
            // Records whose targetLocal fails to parse are skipped here and dropped by the next
            // prune.
            val targetLocal = ThreeEndChongGlyphContract.parseTargetLocal(item.optString("targetLocal"))
                ?: return@mapNotNull null
            ThreeEndChongGlyphContract.Item(
                eventId = eventId,
                targetLocal = targetLocal,
                effectUntil = item.optString("effectUntil"),
                glyph = item.optString("glyph"),
                ruleIds = item.optJSONArray("ruleIds")?.let { array ->
                    (0 until array.length()).map { array.optString(it) }
                } ?: emptyList(),
            )
        }.toList()
    }

    private fun states(state: JSONObject): Map<String, String> = marks(state).mapValues { it.value.state }

    private fun marks(state: JSONObject): Map<String, ThreeEndChongGlyphContract.LedgerMark> {
        val states = state.optJSONObject(KEY_STATES) ?: return emptyMap()
        return states.keys().asSequence().associateWith {
            val entry = states.optJSONObject(it)
            ThreeEndChongGlyphContract.LedgerMark(
                state = entry?.optString("state").orEmpty(),
                targetAtMillis = if (entry != null && entry.has("targetAtMs")) entry.optLong("targetAtMs") else null,
            )
        }
    }

    private fun encode(item: ThreeEndChongGlyphContract.Item) = JSONObject()
        .put("targetLocal", ThreeEndChongGlyphContract.formatTargetLocal(item.targetLocal))
        .put("effectUntil", item.effectUntil)
        .put("glyph", item.glyph)
        .put("ruleIds", JSONArray(item.ruleIds))

    /**
     * A missing or unparsable blob reads as empty state, and the next save replaces it.
     */
    private fun load(userId: String): JSONObject =
        backend.read(key(userId))?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()

    private fun save(userId: String, state: JSONObject) = backend.write(key(userId), state.toString())

    private fun key(userId: String) = "user:$userId"

    private companion object {
        const val KEY_RECORDS = "records"
        const val KEY_REVISION = "revision"
        const val KEY_RECEIPTED = "receiptedRevision"
        const val KEY_ENABLED = "enabled"
        const val KEY_STATES = "states"
        const val KEY_SETTING_VERSION = "settingVersion"
        const val KEY_SERVER_ON = "serverOn"
        const val KEY_TARGET_AT = "targetAtMs"
    }
}
