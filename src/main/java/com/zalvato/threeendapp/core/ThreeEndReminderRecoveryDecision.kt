package com.zalvato.threeendapp.core

internal enum class ThreeEndReminderRecoveryDecision {
    NEW,
    OLD,
    NONE,
    BLOCKED
}
