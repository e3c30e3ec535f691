/*
 * Ledger entry value; deliveryToken may be null, and payload defaults to null.
 */
package com.zalvato.threeendapp.core

data class ThreeEndReminderLedgerRecord(
    val identity: String,
    val eventId: String,
    val deliveryToken: String?,
    val state: String,
    val payload: String? = null
)
