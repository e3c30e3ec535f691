/*
 * Applies ThreeEndFeedback.markAllSeen and pairs the result with whether it differs, by equals,
 * from the input state.
 */
package com.zalvato.threeendapp.ui.feedback

import com.zalvato.threeendapp.core.ThreeEndFeedback

internal object ThreeEndFeedbackDialogMarkSeenChanged : (ThreeEndFeedback.State) -> Pair<ThreeEndFeedback.State, Boolean> {
    override fun invoke(state: ThreeEndFeedback.State): Pair<ThreeEndFeedback.State, Boolean> {
        val next = ThreeEndFeedback.markAllSeen(state)
        return next to (next != state)
    }
}
