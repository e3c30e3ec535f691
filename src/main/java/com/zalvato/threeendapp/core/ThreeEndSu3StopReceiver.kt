/*
 * Handles stop and confirm broadcasts by asking the bridge client to stop the named command, with
 * confirmation set by the action. Any receipt it passes back is queued in the durable ledger and
 * uploaded.
 */
package com.zalvato.threeendapp.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ThreeEndSu3StopReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action !in setOf(ACTION_STOP, ACTION_CONFIRM)) return
        val confirm = intent.action == ACTION_CONFIRM
        // Missing extras become empty strings rather than null.
        ThreeEndA483BridgeClient.requestStop(
            context = context,
            commandId = intent.getStringExtra("commandId").orEmpty(),
            contentHash = intent.getStringExtra("contentHash").orEmpty(),
            confirmed = confirm,
        ) { receipt ->
            ThreeEndSu3DurableState.enqueue(context, receipt)
            ThreeEndSu3ExecutionSync.kickReceiptUpload(context)
        }
        // The upload is also kicked right away, so receipts already queued go out even if the
        // callback never runs.
        ThreeEndSu3ExecutionSync.kickReceiptUpload(context)
    }

    companion object {
        const val ACTION_STOP = "com.zalvato.threeendapp.action.STOP_SU3_EXECUTION"
        const val ACTION_CONFIRM = "com.zalvato.threeendapp.action.CONFIRM_SU3_EXECUTION"
    }
}
