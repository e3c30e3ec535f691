/*
 * Treats a session as expired when expiresAt cannot be parsed or is not after now.
 */
package com.zalvato.threeendapp.core

import java.time.OffsetDateTime

fun ThreeEndSession.isExpired(now: OffsetDateTime = OffsetDateTime.now()): Boolean =
    runCatching { !OffsetDateTime.parse(expiresAt).isAfter(now) }.getOrDefault(true)
