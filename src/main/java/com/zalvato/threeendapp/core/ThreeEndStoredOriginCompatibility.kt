package com.zalvato.threeendapp.core

/**
 * Compatibility for stored origins.
 *
 * [read] reports the canonical origin to use and whether the stored value must be rewritten.
 *
 * Pure of Android so the rules can be asserted without device storage.
 */
object ThreeEndStoredOriginCompatibility {
    /**
     * @param raw the origin exactly as it was stored.
     */
    fun read(raw: String): ThreeEndStoredOriginRead {
        val canonical = ThreeEndAuthorityOrigin.canonical(raw)
        return ThreeEndStoredOriginRead(
            canonical = canonical,
            needsMigration = raw != canonical,
        )
    }
}
