/*
 * Records which reminder outputs are requested. resolve drops screen wake when the device cannot
 * provide it and keeps the rest, so a wake-only plan resolves to one where hasEffect is false.
 */
package com.zalvato.threeendapp.core

data class ThreeEndReminderPresentationPlan(
    val sound: Boolean,
    val vibration: Boolean,
    val notification: Boolean,
    val screenWake: Boolean,
) {
    val hasEffect: Boolean get() = sound || vibration || notification || screenWake

    fun resolve(screenWakeAvailable: Boolean): ThreeEndReminderPresentationPlan =
        if (!screenWake || screenWakeAvailable) {
            this
        } else {
            copy(screenWake = false)
        }
}
