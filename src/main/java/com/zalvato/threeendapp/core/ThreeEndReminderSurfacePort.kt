package com.zalvato.threeendapp.core

/** Closes the UI surfaces that belong to a presentation. */
interface ThreeEndReminderSurfacePort {
    /**
     * Keyed by presentation id alone, not event id or delivery token.
     */
    fun closeActivity(presentationId: String)
    fun stopService(presentationId: String?)
    fun cancelNotification(presentationId: String)
}
