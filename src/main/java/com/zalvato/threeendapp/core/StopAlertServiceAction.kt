/*
 * Stops the whole ThreeEndA1AlertService as a no-argument step that callers can run inside their
 * own error handling.
 */
package com.zalvato.threeendapp.core

import android.content.Context

internal class StopAlertServiceAction(
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        ThreeEndA1AlertService.stop(context)
    }
}
