/*
 * Ends a simulated command: it stops local ringing, stops the watch if this command took it over,
 * advances the stored state to next, and then triggers uploadKick. The last three steps are each
 * wrapped in runCatching, so one failure does not skip the steps after it.
 */
package com.zalvato.threeendapp.core

import android.content.Context

import com.zalvato.threeendapp.core.watch.ThreeEndWatchSu3

object ThreeEndSimulationRuntime {
    /**
     * Stays null until set, in which case finish triggers no upload.
     */
    @Volatile
    var uploadKick: ((Context) -> Unit)? = null

    fun finish(context: Context, commandId: String, next: ThreeEndSu3CommandAdapter.ReceiptState) {
        val app = context.applicationContext
        ThreeEndSimulationPresenter.stop(commandId)
        runCatching {
            ThreeEndWatchSu3.stopWatchIfTakenOverByCommand(app, commandId)
        }
        runCatching {
            val store: ThreeEndSimulationKeyValueStore = ThreeEndSimulationPrefsStore(app)
            ThreeEndSimulationState(store).advance(commandId, next)
        }
        runCatching { uploadKick?.invoke(app) }
    }
}
