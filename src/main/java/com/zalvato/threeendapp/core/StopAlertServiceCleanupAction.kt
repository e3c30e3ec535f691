/*
 * Stops ThreeEndA1AlertService. CancelPendingAndRetainTerminalAction runs it in its finally block
 * as the last step it attempts.
 */
package com.zalvato.threeendapp.core

import android.content.Context

internal class StopAlertServiceCleanupAction(
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        ThreeEndA1AlertService.stop(context)
    }
}
