/*
 * Maps a signing key id to DER public key bytes, or null.
 */
package com.zalvato.threeendapp.core

interface ThreeEndLocationTrueSolarTrustSet {
    fun publicKeyDer(signingKeyId: String): ByteArray?
}
