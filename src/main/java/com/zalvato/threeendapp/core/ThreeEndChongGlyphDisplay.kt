/*
 * Resolves the glyph to show for the signed-in user and keeps a short-lived in-memory copy of it.
 * current and glyphAt read the session's user id, ask the he-glyph records first, and fall back to
 * the plain glyph records when he mode is not active for that user. Both stores are lazily built
 * singletons over separate private SharedPreferences files. The mirror methods push ledger states
 * or marks into the plain records, and two of them call invalidate so the next current call
 * recomputes. Exceptions are swallowed and yield an empty glyph.
 */
package com.zalvato.threeendapp.core

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import java.time.LocalDateTime

/** Caches the current chong glyph and mirrors ledger state into the glyph records. */
object ThreeEndChongGlyphDisplay {
    const val PREFS = "three_end_chong_glyph_v1"
    const val HE_PREFS = "three_end_chong_he_glyph_v1"
    /**
     * How long, in elapsed-realtime milliseconds, current keeps serving cachedGlyph before
     * recomputing.
     */
    const val REFRESH_MILLIS = 15_000L

    @Volatile private var cachedGlyph: String = ""
    @Volatile private var cachedRelation: String = "\u51b2"
    /**
     * Long.MIN_VALUE marks "never computed"; current checks it before subtracting, so now -
     * cachedAtElapsed cannot overflow.
     */
    @Volatile private var cachedAtElapsed: Long = Long.MIN_VALUE

    fun records(context: Context): ThreeEndChongGlyphRecords {
        // Double-checked locking: the volatile read skips the lock once built, and the second
        // check inside the lock ensures concurrent first callers share one instance.
        return instance ?: synchronized(this) {
            instance ?: ThreeEndChongGlyphRecords(PrefsBackend(context.applicationContext)).also {
                instance = it
            }
        }
    }

    @Volatile private var instance: ThreeEndChongGlyphRecords? = null

    internal fun heRecords(context: Context): ThreeEndChongHeGlyphRecords {
        return heInstance ?: synchronized(this) {
            heInstance ?: ThreeEndChongHeGlyphRecords(
                PrefsBackend(context.applicationContext, HE_PREFS)
            ).also {
                heInstance = it
            }
        }
    }

    @Volatile private var heInstance: ThreeEndChongHeGlyphRecords? = null

    @JvmStatic
    fun cached(): String = cachedGlyph

    @JvmStatic
    fun cachedRelation(): String = cachedRelation

    @JvmStatic
    fun current(context: Context): String {
        val now = SystemClock.elapsedRealtime()
        // Elapsed realtime is monotonic, so wall-clock changes do not stretch or cut the window.
        // Example: computed at 100000, a call at 114999 returns the cache, one at 115000
        // recomputes.
        if (cachedAtElapsed != Long.MIN_VALUE && now - cachedAtElapsed < REFRESH_MILLIS) {
            return cachedGlyph
        }
        // A missing session, an empty plain-records selection or any exception all produce a null
        // pick. Only the plain path prunes before selecting.
        val pick = runCatching {
            val userId = ThreeEndSessionStore(context.applicationContext).load()?.userId
                ?: return@runCatching null
            val nowMillis = System.currentTimeMillis()
            val he = heRecords(context)
            if (he.isActive(userId)) {
                he.select(userId, nowMillis)
            } else {
                records(context).apply {
                    prune(userId, LocalDateTime.now(), nowMillis)
                }.selectGlyphAt(userId, nowMillis)
                    .takeIf { it.isNotEmpty() }
                    ?.let { ThreeEndChongHeGlyphContract.Pick(it, "\u51b2") }
            }
        }.getOrNull()
        // A null pick is stamped too, so an empty glyph with the default relation is cached for
        // the full window.
        cachedRelation = pick?.relation ?: "\u51b2"
        cachedGlyph = pick?.glyph ?: ""
        cachedAtElapsed = now
        return cachedGlyph
    }

    @JvmStatic
    fun glyphAt(context: Context, epochMillis: Long): String {
        // Bypasses the cache and does not prune; the plain records get both the frame time and the
        // current time.
        return runCatching {
            val userId = ThreeEndSessionStore(context.applicationContext).load()?.userId
                ?: return@runCatching ""
            val he = heRecords(context)
            if (he.isActive(userId)) {
                he.select(userId, epochMillis)?.glyph.orEmpty()
            } else {
                records(context).selectGlyphForFrame(
                    userId = userId,
                    frameEpochMillis = epochMillis,
                    nowEpochMillis = System.currentTimeMillis(),
                )
            }
        }.getOrDefault("")
    }

    @JvmStatic
    fun invalidate() {
        // cached() and cachedRelation() keep returning the old values until the next current call
        // recomputes.
        cachedAtElapsed = Long.MIN_VALUE
    }

    /**
     * Mirror ledger states (user, event, state) into the glyph records, grouped by user,
     * then drop the cached glyph. Never throws.
     */
    internal fun mirrorLedger(context: Context, entries: List<Triple<String, String, String>>) {
        runCatching {
            // runCatching is inline, so this return leaves mirrorLedger entirely, skipping records
            // creation and invalidate.
            if (entries.isEmpty()) return
            val store = records(context)
            // associate keeps the last state when one user has the same event id more than once.
            entries.groupBy({ it.first }).forEach { (userId, rows) ->
                store.recordLedgerStates(
                    userId = userId,
                    states = rows.associate { it.second to it.third },
                    nowMillis = System.currentTimeMillis(),
                )
            }
            invalidate()
        }
    }

    internal data class LedgerRow(
        val userId: String,
        val eventId: String,
        val state: String,
        val targetAt: String,
    )

    internal fun mirrorLedgerWithTargets(context: Context, entries: List<LedgerRow>) {
        runCatching {
            if (entries.isEmpty()) return
            val store = records(context)
            // One timestamp is shared by every user in the batch.
            val now = System.currentTimeMillis()
            entries.groupBy { it.userId }.forEach { (userId, rows) ->
                store.recordLedgerMarks(
                    userId = userId,
                    marks = rows.associate { row ->
                        row.eventId to ThreeEndChongGlyphContract.LedgerMark(
                            state = row.state,
                            targetAtMillis = ThreeEndChongGlyphContract.targetAtMillis(row.targetAt),
                        )
                    },
                    nowMillis = now,
                )
            }
            invalidate()
        }
    }

    // Record each target as a "scheduled" ledger mark for the given user.
    internal fun mirrorScheduledTargets(
        context: Context,
        userId: String,
        targets: List<Pair<String, Long>>,
    ) {
        runCatching {
            // Unlike the other mirror methods, this one does not call invalidate, so current may
            // keep its cached glyph for up to REFRESH_MILLIS.
            if (targets.isEmpty()) return
            val store = records(context)
            store.recordLedgerMarks(
                userId = userId,
                marks = targets.associate { (eventId, target) ->
                    eventId to ThreeEndChongGlyphContract.LedgerMark(
                        state = "scheduled",
                        targetAtMillis = target,
                    )
                },
                nowMillis = System.currentTimeMillis(),
            )
        }
    }

    private class PrefsBackend(
        context: Context,
        name: String = PREFS,
    ) : ThreeEndChongGlyphBackend {
        private val prefs: SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)
        override fun read(key: String): String? = prefs.getString(key, null)
        override fun write(key: String, value: String) {
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            prefs.edit().putString(key, value).apply()
        }
    }
}
