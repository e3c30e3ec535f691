package com.zalvato.threeendapp.core.location

import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Pure capture-trigger decision logic. Decides *which* captures are due; obtaining the fix
 * happens elsewhere.
 *
 * All functions are pure: time is passed as epoch-ms + a [ZoneId] so the scheduled-slot crossing
 * detection is unit-testable without Android.
 */
object ThreeEndLocationTriggerPolicy {

    /** Look-back bound (24h) for the scheduled catch-up on foreground enter. */
    private const val CATCHUP_WINDOW_MS = 86_400_000L

    /** A captured fix's source minute, used as the per-minute de-dup key. */
    fun minuteOf(ms: Long): Long = Math.floorDiv(ms, 60_000L)

    /** True when a fix was already taken in [nowMs]'s minute — skip a duplicate capture. */
    fun alreadyFixedThisMinute(state: State, nowMs: Long): Boolean =
        state.lastFixAtMs != null && minuteOf(state.lastFixAtMs) == minuteOf(nowMs)

    /**
     * Foreground **enter**. Fires `app_open` (precisionLevel ≥ 2) + scheduled catch-up (a slot
     * crossed since the last covered time, bounded by the 24h window) + frequency catch-up
     * (`freq > 0` with an interval overdue). Never fires when `autoLocate` is off or just
     * captured this minute.
     */
    fun onForegroundEnter(
        s: ThreeEndLocationSettings,
        state: State,
        nowMs: Long,
        zone: ZoneId,
    ): Set<Reason> {
        if (!s.autoLocate || alreadyFixedThisMinute(state, nowMs)) return emptySet()
        val out = mutableSetOf<Reason>()
        if (s.precisionLevel >= 2) out += Reason.APP_OPEN
        // A null or older covered mark is clipped to 24h back; covered 30h ago still only looks
        // back 24h.
        val from = maxOf(state.scheduledCoveredUntilMs ?: (nowMs - CATCHUP_WINDOW_MS), nowMs - CATCHUP_WINDOW_MS)
        if (scheduledSlotIn(s.scheduledTimes, from, nowMs, zone, includeEnd = true)) {
            out += Reason.SCHEDULED_CATCHUP
        }
        // Scheduled and frequency catch-ups are independent and may both be returned.
        if (frequencyDue(s, state, nowMs)) out += Reason.FREQUENCY_CATCHUP
        return out
    }

    /**
     * In-foreground cadence **tick**. Scheduled + frequency edge detection; both reasons may be
     * returned together.
     */
    fun onForegroundTick(
        s: ThreeEndLocationSettings,
        state: State,
        lastTickMs: Long,
        nowMs: Long,
        zone: ZoneId,
    ): Set<Reason> {
        if (!s.autoLocate || alreadyFixedThisMinute(state, nowMs)) return emptySet()
        val out = mutableSetOf<Reason>()
        // (tick, now] scheduled crossing: endpoint-inclusive reaches the current minute, while
        // adjacent tick ranges can never both claim the same slot.
        if (scheduledSlotIn(s.scheduledTimes, lastTickMs, nowMs, zone, includeEnd = true)) out += Reason.SCHEDULED
        if (frequencyDue(s, state, nowMs)) out += Reason.FREQUENCY
        return out
    }

    /** True when a travel-mode interval capture is due. */
    fun travelIntervalDue(s: ThreeEndLocationSettings, state: State, nowMs: Long): Boolean {
        // This check doesn't look at autoLocate, unlike the foreground and movement triggers.
        if (!s.travelActive(nowMs)) return false
        if (alreadyFixedThisMinute(state, nowMs)) return false
        // With no previous fix the capture is due at once. With one, it is due after 145,000 ms.
        val last = state.lastFixAtMs ?: return true
        // 5 s of slack below the interval so timing jitter doesn't skip a capture.
        return nowMs - last >= TRAVEL_INTERVAL_MS - 5_000L
    }

    /**
     * Movement trigger. Travel mode → `travel_moved_200m` when moved more than 200 m or when no
     * distance is known yet; otherwise foreground + `precisionLevel ≥ 3` and moved more than
     * 500 m → `moved_500m`.
     */
    fun movementReason(
        s: ThreeEndLocationSettings,
        state: State,
        foreground: Boolean,
        distanceMeters: Double?,
        nowMs: Long,
    ): Reason? {
        if (!s.autoLocate || alreadyFixedThisMinute(state, nowMs)) return null
        if (s.travelActive(nowMs)) {
            // In travel mode an unknown distance counts as moved. Outside travel mode it never
            // triggers.
            return if (distanceMeters == null || distanceMeters > TRAVEL_MOVE_METERS) Reason.TRAVEL_MOVED else null
        }
        if (foreground && s.precisionLevel >= 3 && distanceMeters != null && distanceMeters > FOREGROUND_MOVE_METERS) {
            return Reason.MOVED
        }
        return null
    }

    /** `freq <= 0` is never due on the timer; else due once the interval (less 30 s) has passed. */
    fun frequencyDue(s: ThreeEndLocationSettings, state: State, nowMs: Long): Boolean {
        if (s.frequencyMinutes <= 0) return false
        val last = state.lastFixAtMs ?: return true
        // The product is Long, so large minute counts don't overflow. 15 minutes is due after
        // 870,000 ms, that is 14.5 min.
        return nowMs - last >= s.frequencyMinutes * 60_000L - 30_000L
    }

    /**
     * True when any normalized `scheduled[]` slot falls in (fromMs, toMs] (or (fromMs, toMs) when
     * [includeEnd] is false). Crosses day boundaries.
     */
    fun scheduledSlotIn(
        times: List<String>,
        fromMs: Long,
        toMs: Long,
        zone: ZoneId,
        includeEnd: Boolean,
    ): Boolean {
        // An empty list, or an empty or reversed range, never counts as a crossing.
        if (times.isEmpty() || toMs <= fromMs) return false
        // Starting a day early only adds checks, because slots at or before fromMs are rejected
        // below.
        val startDay = ZonedDateTime.ofInstant(Instant.ofEpochMilli(fromMs), zone).toLocalDate().minusDays(1)
        val endDay = ZonedDateTime.ofInstant(Instant.ofEpochMilli(toMs), zone).toLocalDate()
        var day = startDay
        while (!day.isAfter(endDay)) {
            for (raw in times) {
                // Entries normalizeTime rejects are skipped, so one bad entry never throws out of
                // the scan.
                val t = ThreeEndLocationSettings.normalizeTime(raw) ?: continue
                // A local time in a DST gap is moved forward by java.time; in an overlap the
                // earlier offset is used.
                val slotMs = ZonedDateTime.of(day, LocalTime.parse(t), zone).toInstant().toEpochMilli()
                // The strict lower bound means a slot exactly at fromMs belongs to the previous
                // range, so a slot at the shared tick boundary fires once.
                if (slotMs > fromMs && (if (includeEnd) slotMs <= toMs else slotMs < toMs)) return true
            }
            day = day.plusDays(1)
        }
        return false
    }

    /** Next upcoming scheduled slot strictly after [nowMs] (today or tomorrow); null if none. */
    fun nextScheduledSlot(times: List<String>, nowMs: Long, zone: ZoneId): Long? {
        val today = ZonedDateTime.ofInstant(Instant.ofEpochMilli(nowMs), zone).toLocalDate()
        return buildList {
            // Only today and tomorrow are built, so a slot that has passed today comes back as
            // tomorrow's; no valid times gives null.
            for (offset in 0..1) {
                val day = today.plusDays(offset.toLong())
                for (raw in times) {
                    val t = ThreeEndLocationSettings.normalizeTime(raw) ?: continue
                    add(ZonedDateTime.of(day, LocalTime.parse(t), zone).toInstant().toEpochMilli())
                }
            }
        }.filter { it > nowMs }.minOrNull()
    }

    /**
     * Great-circle distance in meters (haversine). No android.location dependency → unit-testable.
     */
    fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val earthRadiusM = 6_371_008.8
        val phi1 = Math.toRadians(lat1)
        val phi2 = Math.toRadians(lat2)
        val dPhi = Math.toRadians(lat2 - lat1)
        val dLambda = Math.toRadians(lon2 - lon1)
        val a = sin(dPhi / 2) * sin(dPhi / 2) +
            cos(phi1) * cos(phi2) * sin(dLambda / 2) * sin(dLambda / 2)
        // The clamp stops rounding from pushing sqrt(a) above 1, where asin returns NaN. One
        // degree of latitude gives about 111,195 m.
        return 2 * earthRadiusM * asin(minOf(1.0, sqrt(a)))
    }

    const val FOREGROUND_MOVE_METERS = 500.0
    const val TRAVEL_MOVE_METERS = 200.0
    const val TRAVEL_INTERVAL_MS: Long = 150_000L // ~2.5 min interval capture under travel mode

    /** The slice of local capture state the policy needs. */
    data class State(
        val lastFixAtMs: Long? = null,
        val lastFixLat: Double? = null,
        val lastFixLon: Double? = null,
        val scheduledCoveredUntilMs: Long? = null,
    )

    /** The capture trigger that produced an observation, with its wire name. */
    enum class Reason(val wire: String) {
        SCHEDULED("scheduled"),
        SCHEDULED_CATCHUP("scheduled_catchup"),
        FREQUENCY("frequency"),
        FREQUENCY_CATCHUP("frequency_catchup"),
        APP_OPEN("app_open"),
        MOVED("moved_500m"),
        TRAVEL_INTERVAL("travel_interval"),
        TRAVEL_MOVED("travel_moved_200m"),
        MANUAL("manual"),
    }
}
