/*
 * Builds the associated-data byte strings for three record kinds: session, authority binding and
 * login history. Each public builder passes its record type, the caller's application id, the
 * fixed role domain and envelope version 2 to encode. Encode writes each field with its byte
 * length in front, so the same four values always give the same bytes, and no field's content can
 * shift into its neighbour.
 */
package com.zalvato.threeendapp.core

import java.io.ByteArrayOutputStream
import java.io.IOException

internal object ThreeEndCryptoAadV2 {
    const val CRYPTO_ENVELOPE_VERSION = 2
    const val ROLE_DOMAIN = "user"
    const val SESSION_RECORD_TYPE = "authenticated-session"
    const val AUTHORITY_RECORD_TYPE = "authority-binding"
    const val LOGIN_HISTORY_RECORD_TYPE = "login-history"

    // Upper bound on the UTF-8 size of each encoded field.
    private const val MAX_FIELD_BYTES = 1_024

    @Throws(IOException::class)
    fun session(applicationId: String): ByteArray = encode(
        recordType = SESSION_RECORD_TYPE,
        applicationId = applicationId,
        roleDomain = ROLE_DOMAIN,
        cryptoEnvelopeVersion = CRYPTO_ENVELOPE_VERSION,
    )

    @Throws(IOException::class)
    fun authority(applicationId: String): ByteArray = encode(
        recordType = AUTHORITY_RECORD_TYPE,
        applicationId = applicationId,
        roleDomain = ROLE_DOMAIN,
        cryptoEnvelopeVersion = CRYPTO_ENVELOPE_VERSION,
    )

    @Throws(IOException::class)
    fun loginHistory(applicationId: String): ByteArray = encode(
        recordType = LOGIN_HISTORY_RECORD_TYPE,
        applicationId = applicationId,
        roleDomain = ROLE_DOMAIN,
        cryptoEnvelopeVersion = CRYPTO_ENVELOPE_VERSION,
    )

    @Throws(IOException::class)
    internal fun encode(
        recordType: String,
        applicationId: String,
        roleDomain: String,
        cryptoEnvelopeVersion: Int,
    ): ByteArray {
        // Bad input fails through require with IllegalArgumentException and the quoted message,
        // before any bytes are written.
        require(cryptoEnvelopeVersion > 0) {
            "crypto_envelope_version_invalid"
        }
        // The order of fields is fixed and is part of the output, and the version goes in as
        // decimal text, so 2 becomes the one-byte field "2".
        val fields = listOf(recordType, applicationId, roleDomain, cryptoEnvelopeVersion.toString())
        require(fields.all(String::isNotBlank)) {
            "crypto_aad_field_invalid"
        }
        val output = ByteArrayOutputStream()
        for (field in fields) {
            val bytes = field.toByteArray(Charsets.UTF_8)
            // The check counts UTF-8 bytes, not characters. For example, "user" is 4 bytes and is
            // written as 00 00 00 04 followed by those 4 bytes.
            require(bytes.size <= MAX_FIELD_BYTES) {
                "crypto_aad_field_too_long"
            }
            // Each field is prefixed by its byte length as a 32-bit big-endian integer.
            output.write((bytes.size ushr 24) and 0xff)
            output.write((bytes.size ushr 16) and 0xff)
            output.write((bytes.size ushr 8) and 0xff)
            output.write(bytes.size and 0xff)
            output.write(bytes)
        }
        return output.toByteArray()
    }
}
