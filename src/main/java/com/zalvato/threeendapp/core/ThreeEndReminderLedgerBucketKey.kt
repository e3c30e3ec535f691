/*
 * Value key for a ledger bucket; equality compares all three fields.
 */
package com.zalvato.threeendapp.core

data class ThreeEndReminderLedgerBucketKey(
    val bindingHash: String,
    val indexHash: String,
    val dueEpochMillis: Long
)
