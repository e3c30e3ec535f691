package com.zalvato.threeendapp.core

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset

/**
 * Phone-owned server UTC clock used for receipt timestamps.
 *
 * The anchor starts unset ([now] uses the device clock as a best-effort fallback);
 * once [anchor] is called with a server time, [now] is derived from it and stays
 * monotonic across local wall-clock adjustments via elapsedRealtime deltas.
 */
object ThreeEndServerClock {

    /** Last trusted server-time anchor as persisted in shared preferences. */
    internal data class Persisted(
        val serverMs: Long,
        val elapsedMs: Long,
        val bootCount: Int,
        val wallMs: Long,
    )

    /**
     * Volatile so an anchor set on one thread is seen by readers on others; readers copy it once
     * before use.
     */
    @Volatile
    private var anchor: Anchor? = null

    /** Pure in-memory anchor update (no persistence). */
    fun anchor(serverTime: Instant, elapsedMs: Long) {
        anchor = Anchor(serverTime, elapsedMs)
    }

    /**
     * Records the trusted server-time anchor in memory AND persists it (best-effort).
     * Persistence failures never throw past this call — the in-memory [anchor] is the
     * authoritative source for the remainder of the process; the persisted copy is only a
     * recovery aid for a fresh process within the same boot.
     */
    fun anchor(serverTime: Instant, elapsedMs: Long, context: Context) {
        anchor(serverTime, elapsedMs)
        // Persistence is best-effort and never throws; the in-memory anchor is already set above.
        runCatching {
            // Wall-clock time at the moment elapsedMs was taken: wall 10_000, elapsedRealtime
            // 5_000, elapsedMs 4_000 gives 9_000.
            val wallAtAnchor = System.currentTimeMillis() - (SystemClock.elapsedRealtime() - elapsedMs)
            context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putLong(KEY_SERVER, serverTime.toEpochMilli())
                .putLong(KEY_ELAPSED, elapsedMs)
                .putInt(KEY_BOOT, context.bootCount())
                .putLong(KEY_WALL, wallAtAnchor)
                .apply()
        }
    }

    /**
     * elapsedRealtime is read only when an anchor exists; null makes nowAt fall back to the device
     * clock.
     */
    fun now(): OffsetDateTime = nowAt(anchor?.let { SystemClock.elapsedRealtime() })

    fun nowAt(elapsedMs: Long?): OffsetDateTime {
        val anchor = anchor
        // An elapsed value before the anchor would need a negative delta, so the device UTC clock
        // is used instead.
        if (anchor == null || elapsedMs == null || elapsedMs < anchor.elapsedMs) {
            return OffsetDateTime.now(ZoneOffset.UTC)
        }
        return OffsetDateTime.ofInstant(
            anchor.server.plusMillis(elapsedMs - anchor.elapsedMs),
            ZoneOffset.UTC,
        )
    }

    /**
     * Returns the trusted server-now estimate RIGHT NOW, or null if no trust can be established.
     * When the in-memory anchor is empty, the last persisted anchor is loaded and used if it
     * belongs to the same boot and is within [MAX_SAME_BOOT_AGE_MS].
     */
    fun trustedNow(context: Context?): OffsetDateTime? = runCatching {
        val existingAnchor = anchor
        val persisted = if (existingAnchor == null && context != null) loadPersisted(context) else null
        val trustedEpochMs = resolveTrusted(
            memory = existingAnchor?.let { it.server.toEpochMilli() to it.elapsedMs },
            persisted = persisted,
            elapsedNow = SystemClock.elapsedRealtime(),
            bootNow = context?.bootCount() ?: -1,
            wallNowMs = System.currentTimeMillis(),
        ) ?: return null
        OffsetDateTime.ofInstant(Instant.ofEpochMilli(trustedEpochMs), ZoneOffset.UTC)
    }.getOrNull()

    /**
     * Pure trust-resolution core.
     *
     * @param memory already-established in-process anchor as (serverEpochMs, elapsedMs), or null.
     * @param persisted last persisted anchor, or null if none survived.
     * @param bootNow current boot counter, or -1 if unknown (null/missing context).
     * @return trusted server-now epoch millis, or null if no trust can be established.
     */
    internal fun resolveTrusted(
        memory: Pair<Long, Long>?,
        persisted: Persisted?,
        elapsedNow: Long,
        bootNow: Int,
        @Suppress("UNUSED_PARAMETER") wallNowMs: Long,
    ): Long? {
        // Primary: the current process already anchored this session.
        if (memory != null && elapsedNow >= memory.second) {
            // Server 1_000_000 anchored at elapsed 50_000, read at elapsed 80_000, gives
            // 1_030_000.
            return memory.first + (elapsedNow - memory.second)
        }
        val p = persisted ?: return null
        // Same physical boot per the persisted boot counter.
        val sameBoot = bootNow in 0..Int.MAX_VALUE && p.bootCount == bootNow
        // Elapsed time must be monotonic since the anchor and within the correlation window.
        val intervalContinuous =
            elapsedNow >= p.elapsedMs && (elapsedNow - p.elapsedMs) <= MAX_SAME_BOOT_AGE_MS
        // elapsedRealtime restarts at boot, so a persisted elapsed value only means something
        // within the same boot and window.
        if (!(sameBoot && intervalContinuous)) return null
        return p.serverMs + (elapsedNow - p.elapsedMs)
    }

    private fun loadPersisted(context: Context): Persisted? {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing boot key reads as -1, which the same-boot check always rejects.
        if (!prefs.contains(KEY_SERVER) || !prefs.contains(KEY_ELAPSED) || !prefs.contains(KEY_WALL)) {
            return null
        }
        return Persisted(
            serverMs = prefs.getLong(KEY_SERVER, 0L),
            elapsedMs = prefs.getLong(KEY_ELAPSED, 0L),
            bootCount = prefs.getInt(KEY_BOOT, -1),
            wallMs = prefs.getLong(KEY_WALL, 0L),
        )
    }

    /**
     * Returns -1 when the setting is absent or the lookup throws; callers treat -1 as unknown.
     */
    private fun Context.bootCount(): Int = runCatching {
        Settings.Global.getInt(applicationContext.contentResolver, Settings.Global.BOOT_COUNT, -1)
    }.getOrDefault(-1)

    /** Test-only: clears the in-memory anchor (deterministic state between cases). */
    fun resetForTest() {
        anchor = null
    }

    private class Anchor(val server: Instant, val elapsedMs: Long)

    /**
     * 7 days = 604_800_000 ms.
     */
    const val MAX_SAME_BOOT_AGE_MS: Long = 7L * 24 * 60 * 60 * 1000
    private const val PREFS = "three_end_server_clock_v1"
    private const val KEY_SERVER = "serverMs"
    private const val KEY_ELAPSED = "elapsedMs"
    private const val KEY_BOOT = "bootCount"
    private const val KEY_WALL = "wallMs"
}
