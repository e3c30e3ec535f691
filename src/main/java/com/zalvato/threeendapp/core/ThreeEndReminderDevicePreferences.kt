/*
 * Exposes the per-device reminder settings for sound, vibration, notification and screen wake, and
 * bundles them into a ThreeEndReminderPresentationPlan. Sound is kept in ThreeEndA1ToneSettings,
 * and the other three are booleans in a private SharedPreferences file.
 */
package com.zalvato.threeendapp.core

import android.content.Context

import com.zalvato.threeendapp.ui.flame2.WatchActivity

class ThreeEndReminderDevicePreferences(context: Context) {
    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun soundEnabled(): Boolean = ThreeEndA1ToneSettings.isSoundEnabled(app)
    /**
     * Defaults when nothing is stored: vibration off, notification on, screen wake off.
     */
    fun vibrationEnabled(): Boolean = prefs.getBoolean(KEY_VIBRATION, false)
    fun notificationEnabled(): Boolean = prefs.getBoolean(KEY_NOTIFICATION, true)
    /**
     * The watch check is applied on read as well as on write, so a stored true still reads false
     * whenever WatchActivity.shouldUse reports a watch.
     */
    fun wakeScreenEnabled(): Boolean =
        screenWakeForDevice(prefs.getBoolean(KEY_SCREEN_WAKE, false), WatchActivity.shouldUse(app))

    /**
     * Each call reads all four settings anew.
     */
    internal fun presentationPlan(): ThreeEndReminderPresentationPlan =
        ThreeEndReminderPresentationPlan(
            sound = soundEnabled(),
            vibration = vibrationEnabled(),
            notification = notificationEnabled(),
            screenWake = wakeScreenEnabled(),
        )

    fun setSoundEnabled(value: Boolean) = ThreeEndA1ToneSettings.setSoundEnabled(app, value)
    fun setVibrationEnabled(value: Boolean) = store(KEY_VIBRATION, value)
    fun setNotificationEnabled(value: Boolean) = store(KEY_NOTIFICATION, value)
    fun setWakeScreenEnabled(value: Boolean) =
        store(KEY_SCREEN_WAKE, screenWakeForDevice(value, WatchActivity.shouldUse(app)))

    private fun store(key: String, value: Boolean) {
        // commit writes synchronously and returns false on failure. That failure is turned into an
        // exception so that a setter never silently loses a value.
        if (!prefs.edit().putBoolean(key, value).commit()) {
            throw IllegalStateException("reminder_device_preferences_store_failed")
        }
    }

    companion object {
        // Screen wake is never used on watch devices.
        fun screenWakeForDevice(requested: Boolean, watchDevice: Boolean): Boolean =
            requested && !watchDevice
        const val PREFS = "three_end_reminder_device_preferences_v1"
        const val KEY_VIBRATION = "vibration_enabled"
        const val KEY_NOTIFICATION = "notification_enabled"
        const val KEY_SCREEN_WAKE = "screen_wake_enabled"
    }
}
