/*
 * Records the length, modification time and fingerprint of each block of one series under one
 * content hash, so a block can be judged unchanged without being read again.
 */
package com.zalvato.threeendapp.core

internal class ThreeEndFlame2PreverifiedBlocks(
    val seriesId: String,
    val contentHash: String,
    val entries: List<Entry>,
) {
    fun unchanged(manifest: ThreeEndFlame2SeriesManifest, index: Int, stat: Pair<Long, Long>): Boolean {
        if (manifest.seriesId != seriesId || !ThreeEndFlame2TimelineSeriesValidator.sameHash(manifest.contentHash, contentHash)) return false
        val entry = entries.getOrNull(index) ?: return false
        // stat is read as (length, lastModified), and any mismatch, a different series or hash, or
        // an index past the entries gives false.
        return entry.length == stat.first &&
            entry.lastModified == stat.second &&
            ThreeEndFlame2VerifiedBlockFingerprints.matches(seriesId, contentHash, index, entry.fingerprint)
    }

    data class Entry(
        val fingerprint: String,
        val length: Long,
        val lastModified: Long,
    )
}
