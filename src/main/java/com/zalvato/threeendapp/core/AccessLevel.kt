package com.zalvato.threeendapp.core

/**
 * Ordered access tiers; a level allows any requirement of equal or lower rank.
 */
enum class AccessLevel(val rank: Int) {
    GUEST(0),
    ORDINARY(1),
    MEMBER(2),
    ADVANCED(3);

    /**
     * For example, MEMBER allows ORDINARY and MEMBER but not ADVANCED.
     */
    fun allows(required: AccessLevel): Boolean = rank >= required.rank
}
