package com.zalvato.threeendapp.core

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

object ThreeEndContactInterval {
    const val MIN_SECONDS = 30
    const val MAX_SECONDS = 7_200
    const val DEFAULT_SECONDS = 30
    /** Intervals at or above this many seconds use timed wake instead of resident watching. */
    const val TIMED_WAKE_THRESHOLD_SECONDS = 300
    const val CONTACT_WAKE_LOCK_TIMEOUT_MS = 60_000L
    const val FIELD = "contact_interval_seconds"

    const val PREFS = "three_end_contact_interval_v1"
    const val KEY_SECONDS = "seconds"

    enum class Mode {
        RESIDENT_WATCH,
        TIMED_WAKE,
    }

    internal interface Store {
        fun read(): Int?
        fun write(seconds: Int): Boolean
    }

    data class Change(
        val previous: Int,
        val current: Int,
    ) {
        val modeChanged: Boolean get() = modeFor(previous) != modeFor(current)
        val valueChanged: Boolean get() = previous != current
    }

    fun clamp(seconds: Int): Int = seconds.coerceIn(MIN_SECONDS, MAX_SECONDS)

    fun modeFor(seconds: Int): Mode {
        // Clamping first means 10 acts as 30 (resident) and 99999 acts as 7200 (timed).
        val effective = clamp(seconds)
        return if (effective < TIMED_WAKE_THRESHOLD_SECONDS) Mode.RESIDENT_WATCH else Mode.TIMED_WAKE
    }

    /** Parse a full status document without inventing the value when the field is absent. */
    fun fromStatus(result: JSONObject): Int? {
        // An explicit JSON null is treated the same as an absent field.
        if (!result.has(FIELD) || result.isNull(FIELD)) return null
        return when (val raw = result.opt(FIELD)) {
            is Int -> clamp(raw)
            // Bound to the Int range before conversion so an out-of-range server value is clamped, not wrapped.
            is Long -> clamp(raw.coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt())
            else -> null
        }
    }

    internal fun effective(store: Store): Int =
        store.read()?.let(::clamp) ?: DEFAULT_SECONDS

    /**
     * Storage is mutated only by a status document that actually contains the field. Returns both
     * the old and new values.
     */
    internal fun record(store: Store, received: Int?): Change {
        val previous = effective(store)
        // A missing field leaves storage untouched and reports equal values, so neither
        // modeChanged nor valueChanged fires.
        if (received == null) return Change(previous, previous)
        val next = clamp(received)
        // Writes when nothing is stored yet, even if the value equals the default, so later reads
        // reflect the server value. The write result is ignored.
        if (next != previous || store.read() == null) {
            store.write(next)
        }
        return Change(previous, next)
    }

    fun current(context: Context): Int = effective(PreferencesStore(context))

    fun currentMode(context: Context): Mode = modeFor(current(context))

    /**
     * Apply a server value. Persistence failures are ignored; the reminder watch is refreshed
     * when the mode changes or the value changes inside the timed range.
     */
    fun recordFromServer(context: Context, received: Int?) {
        val applicationContext = context.applicationContext
        // Any exception while reading or writing skips the watch refresh entirely.
        val change = runCatching { record(PreferencesStore(applicationContext), received) }
            .getOrNull() ?: return

        // A mode switch always refreshes. Inside the resident range a new value does not, so 30→60
        // refreshes nothing while 300→600 does.
        if (change.modeChanged) {
            ThreeEndReminderWatch.ensure(applicationContext)
        } else if (change.valueChanged && modeFor(change.current) == Mode.TIMED_WAKE) {
            ThreeEndReminderWatch.ensure(applicationContext)
        }
    }

    private class PreferencesStore(
        context: Context,
    ) : Store {
        private val prefs: SharedPreferences =
            context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        /**
         * The default is never returned here because contains() is checked first.
         */
        override fun read(): Int? = if (prefs.contains(KEY_SECONDS)) prefs.getInt(KEY_SECONDS, DEFAULT_SECONDS) else null

        override fun write(seconds: Int): Boolean =
            prefs.edit().putInt(KEY_SECONDS, seconds).commit()
    }

    enum class WakeLockPolicy {
        HELD_WHILE_SERVICE_RUNS,
        PER_CONTACT_WITH_TIMEOUT,
    }

    fun wakeLockPolicyFor(seconds: Int): WakeLockPolicy = when (modeFor(seconds)) {
        Mode.RESIDENT_WATCH -> WakeLockPolicy.HELD_WHILE_SERVICE_RUNS
        Mode.TIMED_WAKE -> WakeLockPolicy.PER_CONTACT_WITH_TIMEOUT
    }
}
