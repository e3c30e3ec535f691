/*
 * Turns stored watch state into a link indicator. presentation gathers the binding, the adapter
 * state, the reminder switch and the liveness timestamps, then delegates to the pure
 * presentationFor. That function settles unbound and Bluetooth-off first. It then classifies the
 * link by its liveness times and derives color, activity and the degraded dot from the resulting
 * state.
 */
package com.zalvato.threeendapp.core.watch

import android.bluetooth.BluetoothAdapter
import android.content.Context
import kotlin.jvm.JvmStatic

/**
 * Derives the watch link indicator (state, visibility, activity, arrow color and degraded mark)
 * from the binding, Bluetooth, the watch reminder switch and the link liveness times.
 */
object ThreeEndWatchDisplayBridge {
    /**
     * Seventy minutes; a last-alive time older than this counts as disconnected.
     */
    const val ALIVE_WINDOW_MS = 70 * 60_000L
    const val STATE_CHECKING = "CHECKING"
    const val STATE_READY = "READY"
    const val STATE_DEGRADED = "DEGRADED"
    const val STATE_DISCONNECTED = "DISCONNECTED"
    const val STATE_UNBOUND = "UNBOUND"
    const val STATE_BLUETOOTH_OFF = "BLUETOOTH_OFF"

    private const val COLOR_RED = 0xFFE64F4F.toInt()
    private const val COLOR_YELLOW = 0xFFD6A41F.toInt()
    private const val COLOR_GREEN = 0xFF229670.toInt()
    private const val COLOR_GRAY = 0xFF707E93.toInt()

    /**
     * confirming and bluetoothOff are read-only views derived from state alone.
     */
    data class Presentation(
        val state: String,
        val visible: Boolean,
        val watchActive: Boolean,
        val arrowColor: Int,
        val degradedDot: Boolean,
    ) {
        val confirming: Boolean get() = state == STATE_CHECKING
        val bluetoothOff: Boolean get() = state == STATE_BLUETOOTH_OFF
    }

    @JvmStatic
    fun presentation(context: Context): Presentation {
        val bound = ThreeEndWatchLink.bound(context) != null
        // This is null when there is no adapter or the query throws; presentationFor then treats
        // the value like enabled.
        val bluetoothEnabled = runCatching { BluetoothAdapter.getDefaultAdapter()?.isEnabled }.getOrNull()
        return presentationFor(
            bound = bound,
            bluetoothEnabled = bluetoothEnabled,
            watchRemindersOn = !WatchReminderSwitchState.watchRemindersOff(context),
            lastAliveMillis = WatchLinkLivenessStore.lastAliveEpochMillis(context),
            lastFailureMillis = WatchLinkLivenessStore.lastFailureEpochMillis(context),
            nowMillis = System.currentTimeMillis(),
        )
    }

    fun presentationFor(
        bound: Boolean,
        bluetoothEnabled: Boolean?,
        watchRemindersOn: Boolean,
        lastAliveMillis: Long,
        lastFailureMillis: Long,
        nowMillis: Long,
    ): Presentation {
        if (!bound) return Presentation(STATE_UNBOUND, false, false, COLOR_GRAY, false)
        // Only an explicit false gives the red Bluetooth-off state, which stays visible but
        // inactive.
        if (bluetoothEnabled == false) return Presentation(STATE_BLUETOOTH_OFF, true, false, COLOR_RED, false)

        // Example: last alive at 1,000,000 with now at 5,000,000 gives a gap of 4,000,000, which
        // is within 4,200,000, so the link is alive.
        val alive = lastAliveMillis > 0L && nowMillis - lastAliveMillis <= ALIVE_WINDOW_MS
        val state = when {
            // A last-alive time of zero or less means the link was never seen alive, so failures
            // are ignored here.
            lastAliveMillis <= 0L -> STATE_CHECKING
            !alive -> STATE_DISCONNECTED
            // A failure newer than the last alive time inside the window degrades the link, yet it
            // stays green and only gains the dot.
            lastFailureMillis > lastAliveMillis -> STATE_DEGRADED
            else -> STATE_READY
        }
        val color = when (state) {
            STATE_CHECKING -> COLOR_YELLOW
            STATE_READY -> COLOR_GREEN
            STATE_DEGRADED -> COLOR_GREEN
            else -> COLOR_GRAY
        }
        // Even a healthy link is not shown as active when the user has turned watch reminders off.
        val active = watchRemindersOn && (state == STATE_READY || state == STATE_DEGRADED)
        return Presentation(state, true, active, color, state == STATE_DEGRADED)
    }
}
