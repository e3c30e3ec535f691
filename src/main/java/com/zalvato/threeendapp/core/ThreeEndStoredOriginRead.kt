package com.zalvato.threeendapp.core

/**
 * @property canonical the canonical form of the stored origin.
 * @property needsMigration whether the stored value differs from [canonical] and should be rewritten.
 */
data class ThreeEndStoredOriginRead(
    val canonical: String,
    val needsMigration: Boolean,
)
