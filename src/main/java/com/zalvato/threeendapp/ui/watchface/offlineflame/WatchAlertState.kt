/*
 * The three alert phases a watch handoff snapshot can carry.
 */
package com.zalvato.threeendapp.ui.watchface.offlineflame

enum class WatchAlertState {
    PENDING,
    ACTIVE,
    STOPPED
}
