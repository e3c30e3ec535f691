/*
 * Part of the three-end API stand-in (see ThreeEndStandInServer): accounts, tokens, status.
 */
package com.zalvato.threeendapp.standin

import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

class StandInAccount(val userId: String, val loginId: String) {
    @Volatile var disabled = false

    /** Each area's stored state for this user, under its own keys. */
    val data = ConcurrentHashMap<String, Any>()
}

class StandInToken(val token: String, val userId: String, val expiresAt: Instant)

/** The account behind the request's bearer token; 401 `authentication_required` otherwise. */
fun ThreeEndStandInServer.authenticate(request: ThreeEndStandInServer.Request): StandInAccount {
    val token = request.bearer?.let { tokens[it] }
        ?: throw ThreeEndStandInServer.ApiError(401, "authentication_required")
    if (token.expiresAt.isBefore(Instant.now())) throw ThreeEndStandInServer.ApiError(401, "authentication_required")
    val account = accounts[token.userId] ?: throw ThreeEndStandInServer.ApiError(401, "authentication_required")
    if (account.disabled) throw ThreeEndStandInServer.ApiError(403, "account_disabled")
    return account
}

internal fun ThreeEndStandInServer.installAccount() {
}
