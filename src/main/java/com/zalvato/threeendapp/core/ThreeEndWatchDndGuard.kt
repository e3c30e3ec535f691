/*
 * Temporarily or permanently lifts Do Not Disturb and silent/vibrate ringer mode, but only on
 * devices that WatchActivity's identity check recognises as the watch. clearManualDndOnce forces
 * the interruption filter to ALL and the ringer to NORMAL, and records success in private
 * SharedPreferences so it never runs again. beginAlertSound and endAlertSound bracket an alert:
 * begin saves the original filter and ringer in the two volatile fields and unmutes, and end
 * writes them back and clears the fields. Every change needs notification policy access; without
 * it the calls log or return silently, and exceptions are only logged.
 */
package com.zalvato.threeendapp.core

import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.util.Log
import com.zalvato.threeendapp.ui.flame2.WatchActivity

/**
 * 仅对 WatchActivity 识别出的手表身份生效：
 * 1) 一次性手动清除免打扰 / 静音：FILTER→ALL + RINGER→NORMAL，清除成功后记住不再执行；
 * 2) 播声期间临时放开免打扰 / 静音，播完还原原值。
 *
 * 其余设备不做任何事。没拿到免打扰读取权限时静默跳过，异常只记日志。
 */
object ThreeEndWatchDndGuard {

    private const val TAG = "WatchDnd"
    private const val PREFS = "three_end_watch_dnd_guard_v1"
    private const val KEY_CLEARED_ONCE = "manual_dnd_cleared_once"

    /**
     * Non-null only between a beginAlertSound that changed that setting and the next
     * endAlertSound. Null means there is nothing to restore.
     */
    @Volatile private var savedFilter: Int? = null
    @Volatile private var savedRinger: Int? = null

    /** 身份判定（复用 WatchActivity 的手表识别）。 */
    internal fun appliesTo(model: String, device: String, brand: String, manufacturer: String): Boolean =
        WatchActivity.isXtqWatchIdentity(model, device, brand, manufacturer)

    private fun applies(): Boolean =
        runCatching {
            // Any exception from the identity check counts as not a watch, so the guard stays
            // inactive.
            appliesTo(Build.MODEL, Build.DEVICE, Build.BRAND, Build.MANUFACTURER)
        }.getOrDefault(false)

    /** 「被免打扰 / 静音」的判定。 */
    internal fun muted(filter: Int, ringer: Int): Boolean =
        filter != NotificationManager.INTERRUPTION_FILTER_ALL ||
            ringer != AudioManager.RINGER_MODE_NORMAL

    private fun nm(context: Context): NotificationManager? =
        context.getSystemService(NotificationManager::class.java)

    private fun audio(context: Context): AudioManager? =
        context.getSystemService(AudioManager::class.java)

    fun accessGranted(context: Context): Boolean =
        runCatching { nm(context)?.isNotificationPolicyAccessGranted == true }
            .getOrDefault(false)

    /** 一次性清除（拿到权限并成功后永久记住）。 */
    fun clearManualDndOnce(context: Context) {
        if (!applies()) return
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getBoolean(KEY_CLEARED_ONCE, false)) return
        val m = nm(app) ?: return
        val a = audio(app)
        // A failed read yields -1. That differs from ALL and NORMAL, so an unreadable state is
        // treated as muted and gets overwritten.
        val filter = runCatching { m.currentInterruptionFilter }.getOrDefault(-1)
        val ringer = runCatching { a?.ringerMode ?: -1 }.getOrDefault(-1)
        // The state is read before the access check so that the skip log still shows what the
        // device is set to.
        if (!accessGranted(app)) {
            Log.i(TAG, "clear_once_skipped reason=no_policy_access filter=$filter ringer=$ringer")
            return
        }
        val result = runCatching {
            if (filter != NotificationManager.INTERRUPTION_FILTER_ALL) {
                m.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
            }
            if (ringer != AudioManager.RINGER_MODE_NORMAL && a != null) {
                a.ringerMode = AudioManager.RINGER_MODE_NORMAL
            }
        }
        // The flag is written only after both writes succeed. A thrown write, like a missing
        // permission, leaves it false, so the next call tries again.
        if (result.isSuccess) {
            prefs.edit().putBoolean(KEY_CLEARED_ONCE, true).apply()
            Log.i(
                TAG,
                "clear_once_done filter=$filter->${m.currentInterruptionFilter} " +
                    "ringer=$ringer->${a?.ringerMode}",
            )
        }
        result.exceptionOrNull()?.let { e ->
            Log.w(TAG, "clear_once_failed ${e.javaClass.simpleName}:${e.message}")
        }
    }

    /** 播声前调用：被静音就拉回 NORMAL，记住原值稍后还原。 */
    fun beginAlertSound(context: Context) {
        if (!applies()) return
        val app = context.applicationContext
        val m = nm(app) ?: return
        val a = audio(app)
        val filter = runCatching { m.currentInterruptionFilter }.getOrDefault(-1)
        val ringer = runCatching { a?.ringerMode ?: -1 }.getOrDefault(-1)
        // Example: filter ALL with ringer SILENT gives muted = true, because only the ringer needs
        // lifting. Filter ALL with ringer NORMAL returns here and saves nothing.
        if (!muted(filter, ringer)) return
        if (!accessGranted(app)) {
            Log.i(TAG, "alert_unmute_skipped reason=no_policy_access filter=$filter ringer=$ringer")
            return
        }
        runCatching {
            // The null check keeps the first original value when beginAlertSound runs twice before
            // endAlertSound. Otherwise the second call would save the already-unmuted state.
            if (savedFilter == null &&
                filter != NotificationManager.INTERRUPTION_FILTER_ALL
            ) {
                savedFilter = filter
                m.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
            }
            if (savedRinger == null &&
                ringer != AudioManager.RINGER_MODE_NORMAL
            ) {
                savedRinger = ringer
                a?.ringerMode = AudioManager.RINGER_MODE_NORMAL
            }
            Log.i(TAG, "alert_unmute filter=$filter ringer=$ringer")
        }.exceptionOrNull()?.let { e ->
            Log.w(TAG, "alert_unmute_failed ${e.javaClass.simpleName}:${e.message}")
        }
    }

    /** 播声结束后调用：把被放开的静音/免打扰原样还回去。 */
    fun endAlertSound(context: Context) {
        // The values are snapshotted and the fields cleared before the access check. If access is
        // gone, the saved values are dropped without being restored, and a later end call does
        // nothing.
        val f = savedFilter
        val r = savedRinger
        if (f == null && r == null) return
        savedFilter = null
        savedRinger = null
        val app = context.applicationContext
        if (!accessGranted(app)) return
        runCatching {
            // The ringer is restored before the filter, which reverses the order used in
            // beginAlertSound. A null AudioManager or NotificationManager skips that write
            // silently.
            if (r != null) audio(app)?.ringerMode = r
            if (f != null) nm(app)?.setInterruptionFilter(f)
            Log.i(TAG, "alert_restore filter=$f ringer=$r")
        }.exceptionOrNull()?.let { e ->
            Log.w(TAG, "alert_restore_failed ${e.javaClass.simpleName}:${e.message}")
        }
    }
}
