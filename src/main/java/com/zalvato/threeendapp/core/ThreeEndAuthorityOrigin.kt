/*
 * Checks a configured API URL and returns the one production origin it allows. The URL must be
 * HTTPS with no user info, path, query or fragment. Its host is lowercased, a host without a colon
 * goes through IDN to ASCII, and a missing port means 443. The rebuilt origin must equal the fixed
 * production origin, and the checks throw IllegalArgumentException on a mismatch.
 */
package com.zalvato.threeendapp.core

import java.net.IDN
import java.net.URI
import java.util.Locale

object ThreeEndAuthorityOrigin {
    private const val HTTPS_DEFAULT_PORT = 443

    fun canonical(raw: String): String {
        // Trailing slashes are trimmed first, so a URL ending in a lone slash still passes the
        // empty-path rule.
        val uri = URI(raw.trim().trimEnd('/'))
        require(uri.scheme.equals("https", ignoreCase = true)) { "three-end API requires HTTPS" }
        require(uri.userInfo == null && uri.rawQuery == null && uri.rawFragment == null) { "three-end API URL invalid" }
        require(uri.rawPath.isNullOrEmpty()) { "three-end API path forbidden" }
        val authority = uri.rawAuthority.orEmpty()
        require(authority.isNotBlank() && '@' !in authority) { "three-end API host required" }
        val (rawHost, rawPort) = splitHostAndPort(authority)
        // A colon in the host can only come from a bracketed IPv6 literal, which is only
        // lowercased and not passed through IDN.
        val host = if (':' in rawHost) {
            rawHost.lowercase(Locale.ROOT)
        } else {
            IDN.toASCII(rawHost, IDN.USE_STD3_ASCII_RULES).lowercase(Locale.ROOT)
        }
        require(host.isNotBlank()) { "three-end API host required" }
        val port = if (rawPort == -1) HTTPS_DEFAULT_PORT else rawPort
        // Rebuilding both sides with explicit ports makes an explicit :443 and an omitted port
        // compare equal.
        val raw = URI("https", null, host, port, null, null, null)
        val defaultUri = URI("https://api.threeend.example")
        val defaultPort = if (defaultUri.port != -1) defaultUri.port else HTTPS_DEFAULT_PORT
        val defaultHost = defaultUri.host.lowercase(Locale.ROOT)
        val production = URI("https", null, defaultHost, defaultPort, null, null, null)
        require(raw.toASCIIString() == production.toASCIIString()) { "three-end production API origin required" }
        // Returns the constant rather than the input, so the result never carries the caller's
        // spelling or case.
        return "https://api.threeend.example"
    }

    private fun splitHostAndPort(authority: String): Pair<String, Int> {
        if (authority.startsWith("[")) {
            val end = authority.indexOf(']')
            // end > 1 rejects both empty brackets and a missing closing bracket, since indexOf
            // then gives -1.
            require(end > 1) { "three-end API host required" }
            val host = authority.substring(1, end)
            val suffix = authority.substring(end + 1)
            val port = when {
                suffix.isEmpty() -> -1
                suffix.startsWith(":") -> parsePort(suffix.substring(1))
                else -> throw IllegalArgumentException("three-end API URL invalid")
            }
            return host to port
        }
        // More than one colon outside brackets, such as an unbracketed IPv6 address, is rejected.
        require(authority.count { it == ':' } <= 1) { "three-end API URL invalid" }
        val separator = authority.lastIndexOf(':')
        if (separator < 0) return authority to -1
        return authority.substring(0, separator) to parsePort(authority.substring(separator + 1))
    }

    private fun parsePort(raw: String): Int {
        require(raw.isNotEmpty() && raw.all { it.isDigit() }) { "three-end API port invalid" }
        // Only digits are allowed, and the value must be in 1..65535. A digit run too long for Int
        // fails toIntOrNull and gets the same error, so 0, 70000 and 99999999999 are all rejected.
        return raw.toIntOrNull()?.takeIf { it in 1..65535 }
            ?: throw IllegalArgumentException("three-end API port invalid")
    }
}
