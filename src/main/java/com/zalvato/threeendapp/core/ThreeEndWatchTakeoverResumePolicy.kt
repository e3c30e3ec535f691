/*
 * Chooses, for a resumed watch takeover, to complete it once the deadline is reached, or to keep
 * monitoring.
 */
package com.zalvato.threeendapp.core

object ThreeEndWatchTakeoverResumePolicy {
    enum class Action {
        COMPLETE,
        MONITOR,
    }

    fun decide(
        deadlineMillis: Long,
        nowMillis: Long,
    ): Action = if (nowMillis >= deadlineMillis) {
        Action.COMPLETE
    } else {
        Action.MONITOR
    }
}
