/*
 * Source of the currently active watch handoff snapshots.
 */
package com.zalvato.threeendapp.ui.watchface.offlineflame

import android.content.Context

object WatchHandoffStateStore {
    /** Always empty. */
    fun active(context: Context): List<WatchHandoffSnapshot> = emptyList()
}
