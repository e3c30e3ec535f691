/*
 * Defines three accepted key sets for an active pointer, each extending the one before, and checks
 * a given key set against them.
 */
package com.zalvato.threeendapp.core

object ThreeEndReminderActivePointerKeys {
    val BASE = setOf(
        "contractVersion",
        "slot",
        "manifest",
        "receivedServerTime",
        "receivedElapsedRealtimeMs",
        "receivedBootCount",
    )
    val TRANSACTIONAL = BASE + "activationTransactionId"
    val PREPARED = TRANSACTIONAL + setOf("bindingHash", "packageHash", "infoRevision", "descriptorHash")

    /**
     * Needs an exact match, so a set with any extra or missing key fails even when it contains all
     * of BASE.
     */
    fun accepts(keys: Set<String>): Boolean =
        keys == BASE || keys == TRANSACTIONAL || keys == PREPARED
}
