/*
 * One handoff event: its key, alert state, active channels and effect end time.
 */
package com.zalvato.threeendapp.ui.watchface.offlineflame

data class WatchHandoffSnapshot(
    val eventKey: String,
    val alertState: WatchAlertState,
    val activeChannels: Set<String>,
    val effectEndEpochMillis: Long
)
