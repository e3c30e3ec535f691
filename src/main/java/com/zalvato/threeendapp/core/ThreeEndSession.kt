/*
 * Holds a login session's server address, identity, role, token and expiry; equality and copying
 * come from the data class.
 */
package com.zalvato.threeendapp.core

data class ThreeEndSession(
    val baseUrl: String,
    val userId: String,
    val role: String,
    val token: String,
    val expiresAt: String,
    val untilStopped: Boolean,
    val loginId: String = "",
) {
    /**
     * Prints every field except the token, which is masked so it does not appear in the printed
     * text.
     */
    override fun toString(): String =
        "ThreeEndSession(baseUrl=$baseUrl, userId=$userId, role=$role, " +
            "token=<redacted>, expiresAt=$expiresAt, untilStopped=$untilStopped, loginId=$loginId)"
}
