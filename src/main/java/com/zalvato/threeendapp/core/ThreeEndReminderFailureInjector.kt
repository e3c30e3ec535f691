package com.zalvato.threeendapp.core

/**
 * Hook called at named checkpoints; NONE ignores every checkpoint.
 */
fun interface ThreeEndReminderFailureInjector {
    /**
     * An exception thrown here propagates to the code at the checkpoint.
     */
    fun checkpoint(name: String)
    companion object { val NONE = ThreeEndReminderFailureInjector {} }
}
