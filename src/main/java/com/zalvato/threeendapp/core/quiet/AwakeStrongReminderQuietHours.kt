/*
 * Stores the quiet-window start and end as minutes of the day, plus an on/off switch, in private
 * SharedPreferences, and answers whether a given wall-clock time is muted. Every read or write
 * goes through prefs, which first seeds each missing key with its default, so 22:00, 08:00 and
 * enabled are persisted on first use. Window checks are pure functions on LocalTime that treat the
 * window as half-open and allow it to cross midnight. Context-based wrappers load the stored
 * settings and apply the system time zone.
 */
package com.zalvato.threeendapp.core.quiet

import android.content.Context
import android.content.SharedPreferences
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId

/**
 * 强唤醒提醒免打扰时段（默认 22:00-08:00，跨午夜）。
 *
 * 本类只回答「现在强唤醒是否应沉默」，并保存时段与开关设置。
 */
object AwakeStrongReminderQuietHours {

    private const val PREFS = "three_end_quiet_hours_v1"
    const val KEY_ENABLED = "sound_mute_enabled_v1"
    private const val KEY_STOP_MINUTES = "sound_mute_start_minutes_v1"
    private const val KEY_RESUME_MINUTES = "sound_mute_end_minutes_v1"

    /**
     * 1320 minutes is 22:00; the resume default of 480 is 08:00.
     */
    const val DEFAULT_STOP_MINUTES = 22 * 60
    const val DEFAULT_RESUME_MINUTES = 8 * 60
    const val DEFAULT_ENABLED = true

    data class Schedule(
        val stopAt: LocalTime,
        val resumeAt: LocalTime,
    )

    /**
     * 只为「一次都没种过」的 key 填默认值，绝不覆盖用户已落盘的值。
     */
    internal fun defaultsToSeed(present: Set<String>): Map<String, Any> = linkedMapOf(
        KEY_ENABLED to DEFAULT_ENABLED,
        KEY_STOP_MINUTES to DEFAULT_STOP_MINUTES,
        KEY_RESUME_MINUTES to DEFAULT_RESUME_MINUTES,
    ).filterKeys { it !in present }

    private fun prefs(context: Context): SharedPreferences {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Example: if only the switch key exists, the two minute keys are seeded and the stored
        // switch is kept; the when below only needs Boolean and Int because those are the only
        // value types in the seed map.
        val seed = defaultsToSeed(prefs.all.keys)
        if (seed.isNotEmpty()) {
            prefs.edit().apply {
                seed.forEach { (key, value) ->
                    when (value) {
                        is Boolean -> putBoolean(key, value)
                        is Int -> putInt(key, value)
                    }
                }
            }.commit()
        }
        return prefs
    }

    fun load(context: Context): Schedule {
        val prefs = prefs(context)
        return Schedule(
            stopAt = minutesToTime(
                prefs.getInt(KEY_STOP_MINUTES, DEFAULT_STOP_MINUTES),
            ),
            resumeAt = minutesToTime(
                prefs.getInt(KEY_RESUME_MINUTES, DEFAULT_RESUME_MINUTES),
            ),
        )
    }

    fun save(context: Context, stopAt: LocalTime, resumeAt: LocalTime): Boolean {
        // Equal times would give a zero-length window that never mutes, so they are rejected with
        // false and nothing is written; seconds are dropped, so 22:30:45 is stored as 1350.
        if (stopAt == resumeAt) return false
        return prefs(context)
            .edit()
            .putInt(KEY_STOP_MINUTES, stopAt.hour * 60 + stopAt.minute)
            .putInt(KEY_RESUME_MINUTES, resumeAt.hour * 60 + resumeAt.minute)
            .commit()
    }

    /**
     * Stored minutes are clamped to 0..1439 before conversion, so for example -5 reads as 00:00
     * and 1500 as 23:59.
     */
    private fun minutesToTime(minutes: Int): LocalTime = LocalTime.of(
        minutes.coerceIn(0, 24 * 60 - 1) / 60,
        minutes.coerceIn(0, 24 * 60 - 1) % 60,
    )

    /**
     * 纯判定：给定一天中的时刻，是否落在 [stopAt, resumeAt) 静音窗内
     * （支持跨午夜）。[stopAt] == [resumeAt] ⇒ 零长度窗 ⇒ 永不静音。
     */
    internal fun isQuietLocalTime(
        time: LocalTime,
        stopAt: LocalTime,
        resumeAt: LocalTime,
    ): Boolean {
        if (stopAt == resumeAt) return false
        // Same-day window 13:00-14:00: 13:30 is quiet, 14:00 is not. Overnight window 22:00-08:00:
        // 23:00 and 07:59 are quiet, 08:00 and 12:00 are not.
        return if (stopAt < resumeAt) {
            time >= stopAt && time < resumeAt
        } else {
            time >= stopAt || time < resumeAt
        }
    }

    fun isEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_ENABLED, DEFAULT_ENABLED)

    fun setEnabled(context: Context, enabled: Boolean): Boolean =
        prefs(context).edit().putBoolean(KEY_ENABLED, enabled).commit()

    /** 纯判定：按固定的 22:00-07:00 窗口判断。 */
    internal fun isQuietLocalTime(time: LocalTime): Boolean = isQuietLocalTime(
        time = time,
        stopAt = LocalTime.of(22, 0),
        resumeAt = LocalTime.of(7, 0),
    )

    /**
     * The switch gates the window check, so with the switch off no time is muted.
     */
    internal fun isMutedAt(
        enabled: Boolean,
        time: LocalTime,
        stopAt: LocalTime,
        resumeAt: LocalTime,
    ): Boolean = enabled && isQuietLocalTime(time, stopAt, resumeAt)

    /**
     * 强唤醒是否应沉默（按系统时区的墙钟时刻判定）。
     */
    fun isMuted(context: Context, nowMillis: Long = System.currentTimeMillis()): Boolean {
        // The instant is read in the system default zone, so the same millis can map to a
        // different wall time after a zone change.
        val time = Instant.ofEpochMilli(nowMillis).atZone(ZoneId.systemDefault()).toLocalTime()
        val schedule = load(context)
        return isMutedAt(isEnabled(context), time, schedule.stopAt, schedule.resumeAt)
    }

    /** 纯函数：enabled 关 → null；否则 [at] 在 [zone] 下的下一次出现。 */
    internal fun nextOccurrenceMillis(
        enabled: Boolean,
        nowMillis: Long,
        at: LocalTime,
        zone: ZoneId,
    ): Long? {
        if (!enabled) return null
        val now = Instant.ofEpochMilli(nowMillis).atZone(zone)
        var next = now.toLocalDate().atTime(at).atZone(now.zone)
        // The result must be strictly after now: with at 22:00, now 21:00 gives 22:00 today, while
        // now exactly 22:00 gives 22:00 tomorrow.
        if (!next.toInstant().isAfter(now.toInstant())) {
            next = now.toLocalDate().plusDays(1).atTime(at).atZone(now.zone)
        }
        return next.toInstant().toEpochMilli()
    }

    /**
     * Gives the next window start whether or not the window is active now, and null when the
     * switch is off; nextResumeMillis does the same for the end time.
     */
    fun nextMuteStartMillis(context: Context, nowMillis: Long = System.currentTimeMillis()): Long? = nextOccurrenceMillis(
        enabled = isEnabled(context),
        nowMillis = nowMillis,
        at = load(context).stopAt,
        zone = ZoneId.systemDefault(),
    )

    fun nextResumeMillis(context: Context, nowMillis: Long = System.currentTimeMillis()): Long? = nextOccurrenceMillis(
        enabled = isEnabled(context),
        nowMillis = nowMillis,
        at = load(context).resumeAt,
        zone = ZoneId.systemDefault(),
    )
}
