/*
 * Keeps tone preferences in a private SharedPreferences file: whether sound is on, and which of
 * two profiles is chosen, each mapped to a Choice carrying its raw resource. Reads fall back to
 * defaults when a key is absent. Writes use commit, and a false result becomes an
 * IllegalStateException through check.
 */
package com.zalvato.threeendapp.core

import android.content.Context
import android.content.SharedPreferences
import com.zalvato.threeendapp.R

object ThreeEndA1ToneSettings {
    const val CATEGORY_JOY = "喜事"
    const val CATEGORY_CULTIVATION = "修心"
    const val TONE_GAOXING = "高兴"
    const val TONE_DAMINGZHOU = "大明咒"
    const val DEFAULT_SOUND_ENABLED = true

    private const val PREFS = "three_end_a1_tone_settings_v1"
    private const val KEY_PROFILE = "a1_tone_profile"
    private const val KEY_SOUND_ENABLED = "sound_enabled"

    fun isA1ChainEnabled(): Boolean = true

    fun isSoundEnabled(context: Context): Boolean {
        val prefs = prefs(context)
        // An absent key is passed as null, so an unset preference yields DEFAULT_SOUND_ENABLED,
        // which is true.
        return soundEnabledFrom(
            if (prefs.contains(KEY_SOUND_ENABLED)) prefs.getBoolean(KEY_SOUND_ENABLED, DEFAULT_SOUND_ENABLED) else null
        )
    }

    internal fun soundEnabledFrom(stored: Boolean?): Boolean = stored ?: DEFAULT_SOUND_ENABLED

    fun setSoundEnabled(context: Context, enabled: Boolean) {
        // commit writes synchronously and returns false if the write fails, which check turns into
        // an exception.
        check(prefs(context).edit().putBoolean(KEY_SOUND_ENABLED, enabled).commit()) { "a1_tone_store_failed" }
    }

    /**
     * A missing or unrecognised stored profile maps to the cultivation choice, so this never fails
     * on bad data.
     */
    fun selectedChoice(context: Context): Choice =
        when (prefs(context).getString(KEY_PROFILE, CATEGORY_CULTIVATION)) {
            CATEGORY_JOY -> Choice(CATEGORY_JOY, TONE_GAOXING, R.raw.reminder_tone_gaoxing)
            else -> Choice(CATEGORY_CULTIVATION, TONE_DAMINGZHOU, R.raw.reminder_tone_damingzhou)
        }

    /**
     * Only index 1 selects the joy profile. Indexes 0, 2 and any other value store the cultivation
     * profile. The result is re-read from storage rather than built here.
     */
    fun selectProfile(context: Context, index: Int): Choice {
        val profile = if (index == 1) CATEGORY_JOY else CATEGORY_CULTIVATION
        check(prefs(context).edit().putString(KEY_PROFILE, profile).commit()) { "a1_tone_store_failed" }
        return selectedChoice(context)
    }

    fun optionLabels(context: Context): Array<String> =
        arrayOf("关闭铃声", "喜事·高兴（开启并试听）", "修心·大明咒（开启并试听）")

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * rawResourceId is what newPlayer turns into an android.resource URI.
     */
    data class Choice(val category: String, val tone: String, val rawResourceId: Int)
}
