/*
 * Keeps string outcomes per key under one lock and drops the oldest keys past the limit; the
 * companion holds two shared instances and SHA-256 hex helpers.
 */
package com.zalvato.threeendapp.core

import java.security.MessageDigest

/**
 * Bounded process-lifetime memo of verification outcomes.
 *
 * Once more than [maxEntries] keys are stored, the oldest entry is evicted.
 */
class ThreeEndReminderVerifiedContentMemo(
    private val maxEntries: Int,
) {
    /**
     * Insertion-ordered, so the first key is always the oldest write.
     */
    private val outcomes = LinkedHashMap<String, String>()

    fun outcome(key: String): String? = synchronized(outcomes) {
        outcomes[key]
    }

    fun remember(key: String, outcome: String) {
        synchronized(outcomes) {
            // Removing first makes a rewritten key the newest, refreshing its age.
            outcomes.remove(key)
            outcomes[key] = outcome
            // With maxEntries 8, writing a ninth key evicts the first one written.
            while (outcomes.size > maxEntries) {
                outcomes.remove(outcomes.keys.first())
            }
        }
    }

    /**
     * Only the OK outcome counts; any other stored string reads as false.
     */
    fun contains(key: String): Boolean = outcome(key) == OK

    internal fun clearForTest() = synchronized(outcomes) { outcomes.clear() }

    internal fun sizeForTest(): Int = synchronized(outcomes) { outcomes.size }

    companion object {
        const val OK = "ok"

        val REMINDER_SERIES = ThreeEndReminderVerifiedContentMemo(maxEntries = 8)

        val REMINDER_INDEX_BUCKETS = ThreeEndReminderVerifiedContentMemo(maxEntries = 16_384)

        fun sha256(value: String): String = sha256(value.toByteArray(Charsets.UTF_8))

        /**
         * Each byte is masked to 0..255 and padded to two hex digits, so 0x0a becomes "0a" and the
         * result has 64 characters.
         */
        fun sha256(value: ByteArray): String = MessageDigest
            .getInstance("SHA-256")
            .digest(value)
            .joinToString("") { Integer.toString(it.toInt() and 0xff, 16).padStart(2, '0') }
    }
}
