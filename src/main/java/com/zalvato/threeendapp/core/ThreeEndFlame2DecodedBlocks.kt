/*
 * Keeps at most four decoded blocks, keyed by series id, manifest content hash and block index,
 * each paired with a fingerprint of its source text. remember stores a block; reuse hands it back
 * only when the given text's fingerprint matches the stored one, and otherwise returns null.
 */
package com.zalvato.threeendapp.core

/** Small bounded cache of decoded blocks, reused only when the text fingerprint matches. */
internal object ThreeEndFlame2DecodedBlocks {
    private const val MAX_ENTRIES = 4
    private val decoded = LinkedHashMap<String, Pair<String, ThreeEndFlame2SeriesBlock>>()

    fun remember(
        manifest: ThreeEndFlame2SeriesManifest,
        block: ThreeEndFlame2SeriesBlock,
        text: String
    ) {
        val descriptor = manifest.blocks.getOrNull(block.index)
        // Skips blocks whose index is outside the manifest or whose entry count disagrees with its
        // descriptor.
        if (descriptor == null || block.entries.size != descriptor.entryCount) return
        val fingerprint = ThreeEndFlame2VerifiedBlockFingerprints.fingerprint(text)
        synchronized(decoded) {
            val key = key(manifest.seriesId, manifest.contentHash, block.index)
            // Removing first moves a re-stored key to the end of insertion order, so eviction
            // drops the oldest stored entry.
            decoded.remove(key)
            decoded[key] = fingerprint to block
            while (decoded.size > MAX_ENTRIES) decoded.remove(decoded.keys.first())
        }
    }

    fun reuse(
        manifest: ThreeEndFlame2SeriesManifest,
        index: Int,
        text: String
    ): ThreeEndFlame2SeriesBlock? {
        val cached = synchronized(decoded) {
            decoded[key(manifest.seriesId, manifest.contentHash, index)]
        } ?: return null
        val expectedFingerprint = ThreeEndFlame2VerifiedBlockFingerprints.fingerprint(text)
        return cached.takeIf {
            ThreeEndFlame2TimelineSeriesValidator.sameHash(it.first, expectedFingerprint)
        }?.second
    }

    internal fun clearForTest() = synchronized(decoded) { decoded.clear() }

    private fun key(seriesId: String, contentHash: String, blockIndex: Int): String =
        "$seriesId|$contentHash|$blockIndex"
}
