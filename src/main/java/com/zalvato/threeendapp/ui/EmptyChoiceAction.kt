/*
 * A shared no-op for places that require a callback but should do nothing.
 */
package com.zalvato.threeendapp.ui

internal object EmptyChoiceAction : () -> Unit {
    override fun invoke() = Unit
}
