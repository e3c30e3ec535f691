package com.zalvato.threeendapp.core

/**
 * Callback with no effect, for callers that require an action.
 */
internal object DrainRoundAction : () -> Unit {
    override fun invoke() {
        // Intentionally does nothing.
    }
}
