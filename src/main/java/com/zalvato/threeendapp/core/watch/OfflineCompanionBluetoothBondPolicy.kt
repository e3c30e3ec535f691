package com.zalvato.threeendapp.core.watch

/**
 * Bond states are plain strings. Any value other than BONDING or BONDED means the caller neither
 * waits nor probes.
 */
object OfflineCompanionBluetoothBondPolicy {
    const val STATE_BONDED = "BONDED"
    const val STATE_BONDING = "BONDING"
    const val STATE_PERMISSION_REQUIRED = "PERMISSION_REQUIRED"
    const val STATE_UNAVAILABLE = "UNAVAILABLE"

    /** Returns whether bonding is still in progress and worth waiting for. */
    fun shouldAwait(bondState: String): Boolean = bondState == STATE_BONDING

    /** Only bonded devices may be probed. */
    fun canProbe(bondState: String): Boolean = bondState == STATE_BONDED
}
