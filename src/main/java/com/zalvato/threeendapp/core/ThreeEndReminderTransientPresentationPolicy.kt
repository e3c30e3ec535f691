/*
 * Returns true only for a presentation created before this process that woke the screen with
 * neither notification nor attached activity.
 */
package com.zalvato.threeendapp.core

object ThreeEndReminderTransientPresentationPolicy {
    fun shouldTerminalizeAfterProcessRestart(
        createdByCurrentProcess: Boolean,
        screenWake: Boolean,
        notification: Boolean,
        activityAttached: Boolean
    ): Boolean = !createdByCurrentProcess && screenWake && !notification && !activityAttached
}
