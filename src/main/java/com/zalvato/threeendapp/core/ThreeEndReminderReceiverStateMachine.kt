/*
 * Decides what a receiver does with an incoming bucket, given the current presentation state.
 */
package com.zalvato.threeendapp.core

internal object ThreeEndReminderReceiverStateMachine {
    enum class Decision { DELIVER_BUCKET, KEEP_ACTIVE, TERMINALIZE_EXPIRED }

    fun onBucket(
        activePresentation: Boolean,
        presentationExpired: Boolean
    ): Decision =
        if (!activePresentation) Decision.DELIVER_BUCKET
        else if (presentationExpired) Decision.TERMINALIZE_EXPIRED
        else Decision.KEEP_ACTIVE

    fun afterNotificationPublished(): Decision = Decision.KEEP_ACTIVE
}
