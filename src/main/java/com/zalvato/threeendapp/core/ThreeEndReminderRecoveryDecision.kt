/*
 * Four possible outcomes of a reminder recovery decision.
 */
package com.zalvato.threeendapp.core

enum class ThreeEndReminderRecoveryDecision {
    NEW,
    OLD,
    NONE,
    BLOCKED
}
