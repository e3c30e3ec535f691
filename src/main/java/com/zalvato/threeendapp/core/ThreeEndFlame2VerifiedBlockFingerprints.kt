/*
 * Hashes block text and remembers the fingerprint of each verified block in one process-wide map,
 * so a later matches call can confirm that a block is unchanged; every access to the map is
 * synchronized on that map.
 */
package com.zalvato.threeendapp.core

import java.security.MessageDigest
import java.util.LinkedHashMap

/**
 * Bounded, insertion-ordered cache of verified block fingerprints keyed by
 * series id, content hash and block index; the oldest entries are evicted first.
 */
object ThreeEndFlame2VerifiedBlockFingerprints {
    private const val MAX_ENTRIES = 216
    private val verified = LinkedHashMap<String, String>()

    /**
     * Gives the 64 lowercase hex characters of the SHA-256 of the text's UTF-8 bytes.
     */
    fun fingerprint(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }

    fun remember(seriesId: String, contentHash: String, index: Int, fingerprint: String) {
        synchronized(verified) {
            // Removing first moves a re-remembered key to the newest position, because re-putting
            // an existing key keeps its old insertion slot.
            verified.remove(key(seriesId, contentHash, index))
            verified[key(seriesId, contentHash, index)] = fingerprint
            while (verified.size > MAX_ENTRIES) verified.remove(verified.keys.first())
        }
    }

    fun forget(seriesId: String, contentHash: String, index: Int): String? =
        synchronized(verified) { verified.remove(key(seriesId, contentHash, index)) }

    fun matches(seriesId: String, contentHash: String, index: Int, fingerprint: String) =
        synchronized(verified) {
            // With no stored entry the result is false.
            verified[key(seriesId, contentHash, index)]?.let {
                ThreeEndFlame2TimelineSeriesValidator.sameHash(it, fingerprint)
            } == true
        }

    internal fun clearForTest() {
        synchronized(verified) { verified.clear() }
    }

    private fun key(seriesId: String, contentHash: String, index: Int) =
        "$seriesId|$contentHash|$index"
}
