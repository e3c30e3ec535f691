package com.zalvato.threeendapp.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Thin receiver for the simulation confirm action.
 * All mutations are delegated to ThreeEndSimulationRuntime.
 */
class ThreeEndSimulationActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "com.zalvato.threeendapp.action.SIMULATION_CONFIRM") return
        val commandId = intent.getStringExtra("commandId") ?: return
        // goAsync keeps the broadcast alive while finish runs off the main thread.
        val pending = goAsync()
        Thread {
            try {
                // Only confirmation arrives through this receiver.
                ThreeEndSimulationRuntime.finish(context, commandId, ThreeEndSu3CommandAdapter.ReceiptState.CONFIRMED)
            } finally {
                // In finally so the broadcast is released even when finish throws.
                pending.finish()
            }
        }.start()
    }
}
