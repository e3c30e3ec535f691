/*
 * Part of the three-end API stand-in (see ThreeEndStandInServer): the stand-in's own EC P-256
 * signing key. Its public key ships in res/raw/three_end_data_package_trust.json and
 * res/raw/three_end_location_true_solar_trust.json (keyed by the SHA-256 of its DER bytes), so
 * packages the stand-in signs pass the app's own signature checks.
 */
package com.zalvato.threeendapp.standin

import java.math.BigInteger
import java.security.KeyFactory
import java.security.Signature
import java.security.interfaces.ECPrivateKey
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64

object StandInSigning {
    private const val PRIVATE_KEY_PKCS8 =
        "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQg7F6AYLekcvta5s6TTu/fO57M7XaWIizgGEoucW7SfC6h" +
            "RANCAARKkwlzjXWBWWerox1G1u3ufleMIvbD+DSDwKqpqza7e3gTgS2ikqSUyRWb/lRxeHw2twZrFyVB6lbKB0r4IIz2"
    const val PUBLIC_KEY_DER_BASE64 =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAESpMJc411gVlnq6MdRtbt7n5XjCL2w/g0g8Cqqas2u3t4E4EtopKklMkVm/5UcXh8NrcGaxclQepWygdK+CCM9g=="

    private val privateKey: ECPrivateKey by lazy {
        KeyFactory.getInstance("EC")
            .generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY_PKCS8))) as ECPrivateKey
    }

    /** The signing key id: lowercase hex SHA-256 of the public key's DER bytes. */
    val keyId: String by lazy {
        sha256bytes(Base64.getDecoder().decode(PUBLIC_KEY_DER_BASE64))
    }

    /** SHA256withECDSA over [data], DER-encoded with a low S (s <= n/2), as the app requires. */
    fun sign(data: ByteArray): ByteArray {
        val der = Signature.getInstance("SHA256withECDSA").run {
            initSign(privateKey)
            update(data)
            sign()
        }
        val order = privateKey.params.order
        val (r, s) = decode(der)
        return encode(r, if (s > order.shiftRight(1)) order - s else s)
    }

    private fun decode(der: ByteArray): Pair<BigInteger, BigInteger> {
        var offset = 2
        fun integer(): BigInteger {
            val length = der[offset + 1].toInt()
            val value = BigInteger(der.copyOfRange(offset + 2, offset + 2 + length))
            offset += 2 + length
            return value
        }
        return integer() to integer()
    }

    private fun encode(r: BigInteger, s: BigInteger): ByteArray {
        val body = integer(r) + integer(s)
        return byteArrayOf(0x30, body.size.toByte()) + body
    }

    private fun integer(value: BigInteger): ByteArray {
        val bytes = value.toByteArray()
        return byteArrayOf(0x02, bytes.size.toByte()) + bytes
    }
}
