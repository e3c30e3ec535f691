/*
 * Looks up a public key's DER bytes by signing key id, or null.
 */
package com.zalvato.threeendapp.core

interface ThreeEndDataPackageTrustSet {
    fun publicKeyDer(signingKeyId: String): ByteArray?
}
