/*
 * Hands out increasing tickets so that only the most recently begun startup route counts as
 * current. Calling begin again makes every earlier ticket stale.
 */
package com.zalvato.threeendapp.ui

import java.util.concurrent.atomic.AtomicLong

object ThreeEndStartupRouteArbiter {
    private val next = AtomicLong(0)
    private val current = AtomicLong(0)

    fun begin(): Long {
        val ticket = next.incrementAndGet()
        current.set(ticket)
        return ticket
    }

    fun isCurrent(ticket: Long): Boolean {
        // Both counters start at 0, so the > 0 check keeps ticket 0 from matching before begin has
        // run.
        return ticket > 0 && current.get() == ticket
    }
}
