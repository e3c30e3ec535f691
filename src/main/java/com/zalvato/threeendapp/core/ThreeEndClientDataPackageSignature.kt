/*
 * Verifies a signed client data package against its binding object and a trust set. On the first
 * failed check it throws IllegalArgumentException carrying one of the ERR_ codes. verify first
 * looks in the identity cache in VerifiedObjects, runs verifyUncached only on a miss, and records
 * the triple only after every check passes. The checks run from structural ones up to ECDSA: exact
 * key sets, contract constants, content hash, key id against the trust set, strict key and
 * signature decoding, and finally the signature over domain-prefixed canonical JSON built by
 * ThreeEndPythonCanonicalJson.envelope.
 */
package com.zalvato.threeendapp.core

import java.lang.ref.WeakReference
import java.math.BigInteger
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

import org.json.JSONObject

object ThreeEndClientDataPackageSignature {
    const val CONTRACT_VERSION = "three-client-data-package-v3"
    const val SCHEMA_HASH = "595536070c3840e541722308802026c616e53c8ed6620d34573fcd1abc7eaf45"
    const val ERR_CONTRACT = "data_package_signature_contract_invalid"
    const val ERR_FIELD_SET = "data_package_signature_field_set_invalid"
    const val ERR_CONTENT_HASH = "data_package_content_hash_mismatch"
    const val ERR_UNTRUSTED = "data_package_signature_untrusted_key"
    const val ERR_KEY_ID = "data_package_signature_key_id_mismatch"
    const val ERR_BASE64 = "data_package_signature_base64_invalid"
    const val ERR_DER = "data_package_signature_der_invalid"
    const val ERR_NOT_LOW_S = "data_package_signature_not_low_s"
    const val ERR_SIGNATURE = "data_package_signature_invalid"
    const val ERR_CHAR = "data_package_canonical_string_char_forbidden"
    const val ERR_FLOAT = "data_package_canonical_float_forbidden"
    const val ERR_TYPE = "data_package_canonical_value_type_invalid"

    /**
     * Prefixed to the canonical JSON before verification, so the signed bytes differ from the
     * content-hash input; the trailing NUL ends the prefix.
     */
    private val signatureDomain =
        "three-end/a483-client-data-package/signature/sha256withecdsa-p256-der/v1\u0000"
            .toByteArray(Charsets.UTF_8)
    private val PROJECTION_FIELDS = setOf(
        "packageId",
        "userId",
        "permissionLevel",
        "applicationId",
        "infoRevision",
        "infoHash",
        "generatedAt",
        "serverTime",
        "validUntil",
        "dataVersion",
        "payload",
        "contentHash"
    )
    /**
     * A package must carry exactly these fourteen keys: the twelve projection fields plus the two
     * signature fields.
     */
    val FIELDS = PROJECTION_FIELDS + setOf("signingKeyId", "signature")
    val BINDING_FIELDS = setOf(
        "contractVersion",
        "schemaHash",
        "informationNumber",
        "applicationId",
        "infoRevision",
        "infoHash",
        "infoSchemaVersion",
        "infoSchemaHash",
        "dataVersion",
        "reminderContractVersion",
        "tripartiteBasis"
    )
    val SIGNATURE_FIELDS = setOf("signingKeyId", "signature")
    /**
     * The content hash leaves out itself and the signature, so signingKeyId is hashed; the
     * signature input drops only the signature, so it covers contentHash and signingKeyId.
     */
    private val CONTENT_HASH_DROP = setOf("contentHash", "signature")
    private val SIGNATURE_DROP = setOf("signature")

    private val HASH = Regex("^[0-9a-f]{64}$")
    private val BASE64 = Regex("^[A-Za-z0-9+/]+={0,2}$")
    internal val P256_ORDER = ThreeEndLocationTrueSolarContract.P256_ORDER
    /**
     * A 72-byte DER signature, the largest parseSignatureDer accepts, encodes to 96 characters,
     * within this cap.
     */
    private const val MAX_SIGNATURE_BASE64_CHARS = 128
    private const val MAX_PUBLIC_KEY_BYTES = 8 * 1024

    /**
     * True when the package has either signature field or the binding names this contract version;
     * it checks presence only and verifies nothing.
     */
    fun claims(rawPackage: JSONObject, rawBinding: JSONObject): Boolean =
        SIGNATURE_FIELDS.any(rawPackage::has) || rawBinding.opt("contractVersion") == CONTRACT_VERSION

    fun verify(
        rawPackage: JSONObject,
        rawBinding: JSONObject,
        trustSet: ThreeEndDataPackageTrustSet
    ) {
        // Cache hits compare object identity, so an equal but distinct JSONObject is verified
        // again.
        if (VerifiedObjects.contains(rawPackage, rawBinding, trustSet)) return
        verifyUncached(rawPackage, rawBinding, trustSet)
        VerifiedObjects.add(rawPackage, rawBinding, trustSet)
    }

    /**
     * Records the triple in the cache without running any of the checks in verifyUncached.
     */
    internal fun markVerifiedFromFingerprint(
        rawPackage: JSONObject,
        rawBinding: JSONObject,
        trustSet: ThreeEndDataPackageTrustSet
    ) {
        VerifiedObjects.add(rawPackage, rawBinding, trustSet)
    }

    private fun verifyUncached(
        rawPackage: JSONObject,
        rawBinding: JSONObject,
        trustSet: ThreeEndDataPackageTrustSet
    ) {
        // Set equality ignores order but rejects any extra or missing key.
        if (rawPackage.keySet() != FIELDS || rawBinding.keySet() != BINDING_FIELDS) fail(ERR_FIELD_SET)
        val schemaHash = rawBinding.opt("schemaHash") as? String
        if (
            rawBinding.opt("contractVersion") != CONTRACT_VERSION ||
            schemaHash == null ||
            !HASH.matches(schemaHash) ||
            !schemaHash.constant(SCHEMA_HASH)
        ) {
            fail(ERR_CONTRACT)
        }
        val contentInput = contentHashInput(rawPackage, rawBinding)
        val claimedHash = rawPackage.opt("contentHash") as? String
        // fail returns Nothing, so claimedHash is smart-cast to non-null after this line.
        if (claimedHash == null || !HASH.matches(claimedHash)) fail(ERR_CONTENT_HASH)
        val expectedHash = contentInput.sha256().hex()
        if (!claimedHash.constant(expectedHash)) fail(ERR_CONTENT_HASH)
        val keyId = rawPackage.opt("signingKeyId") as? String
        if (keyId == null || !HASH.matches(keyId)) fail(ERR_UNTRUSTED)
        val der = trustSet.publicKeyDer(keyId)
        if (der == null || der.isEmpty()) fail(ERR_UNTRUSTED)
        // The key id must be the hex SHA-256 of the exact DER bytes the trust set returns.
        if (!der.sha256().hex().constant(keyId)) fail(ERR_KEY_ID)
        val key = loadP256(der) ?: fail(ERR_UNTRUSTED)
        val signature = decodeCanonicalBase64(rawPackage.opt("signature"))
        // Rejects non-strict DER and high-S values before the provider sees the signature; the
        // returned pair is not used here.
        parseSignatureDer(signature, requireLowS = true)
        // Any provider exception becomes false and so ends in ERR_SIGNATURE.
        val verified = runCatching {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(key)
                update(signatureBytes(rawPackage, rawBinding))
                verify(signature)
            }
        }.getOrDefault(false)
        if (!verified) fail(ERR_SIGNATURE)
    }

    internal fun contentHashInput(
        rawPackage: JSONObject,
        rawBinding: JSONObject
    ): ByteArray = ThreeEndPythonCanonicalJson.envelope(rawPackage, rawBinding, CONTENT_HASH_DROP)

    internal fun signatureBytes(rawPackage: JSONObject, rawBinding: JSONObject): ByteArray =
        signatureDomain + ThreeEndPythonCanonicalJson.envelope(rawPackage, rawBinding, SIGNATURE_DROP)

    /**
     * Returns null instead of throwing for empty or oversized input, non-EC keys, a curve whose
     * order or field size differs from P-256, or any exception.
     */
    internal fun loadP256(der: ByteArray): ECPublicKey? = runCatching {
        if (der.isEmpty() || der.size > MAX_PUBLIC_KEY_BYTES) return null
        val key = KeyFactory.getInstance("EC").generatePublic(
            X509EncodedKeySpec(der)
        ) as? ECPublicKey ?: return null
        if (!key.params.order.equals(P256_ORDER) || key.params.curve.field.fieldSize != 256) {
            return null
        }
        // Re-encoding must reproduce the input byte for byte, so each key has one accepted
        // encoding and thus one key id.
        if (!key.encoded.contentEquals(der)) return null
        key
    }.getOrNull()

    private fun decodeCanonicalBase64(value: Any?): ByteArray {
        val text = value as? String ?: fail(ERR_BASE64)
        if (text.isEmpty() || text.length > MAX_SIGNATURE_BASE64_CHARS || !BASE64.matches(text)) {
            fail(ERR_BASE64)
        }
        val raw = runCatching { Base64.getDecoder().decode(text) }.getOrElse { fail(ERR_BASE64) }
        // Re-encoding must give back the same text, rejecting strings that decode but are not the
        // encoder's own output, such as nonzero spare bits before the padding.
        if (raw.isEmpty() || Base64.getEncoder().encodeToString(raw) != text) fail(ERR_BASE64)
        return raw
    }

    private fun parseSignatureDer(der: ByteArray, requireLowS: Boolean): Pair<BigInteger, BigInteger> {
        // Requires a SEQUENCE tag and a short-form length: byte 1 must equal the remaining size,
        // which always fits one byte for 8 to 72 bytes.
        if (der.size !in 8..72 || der[0].toInt() != 0x30 || (der[1].toInt() and 255) != der.size - 2) {
            fail(ERR_DER)
        }
        var index = 2
        // Reads one INTEGER at index and advances past it; length 33 allows a 32-byte value with a
        // leading zero guarding its sign.
        fun readInteger(): ByteArray {
            if (index + 2 > der.size || der[index].toInt() != 0x02) fail(ERR_DER)
            val length = der[index + 1].toInt() and 255
            index += 2
            if (length !in 1..33 || index + length > der.size) fail(ERR_DER)
            val value = der.copyOfRange(index, index + length)
            index += length
            // Rejects negative values (high bit set) and redundant leading zeros: 00 7F is
            // refused, while 0x80 must be written 00 80.
            if (
                value.isEmpty() ||
                (value[0].toInt() and 128) != 0 ||
                (value.size > 1 && value[0].toInt() == 0 && (value[1].toInt() and 128) == 0)
            ) {
                fail(ERR_DER)
            }
            return value
        }
        val r = readInteger()
        val s = readInteger()
        // No bytes may follow s.
        if (index != der.size) fail(ERR_DER)
        val rValue = BigInteger(1, r)
        val sValue = BigInteger(1, s)
        // Both r and s must lie in 1 to n-1, where n is the curve order.
        if (
            rValue.signum() <= 0 || rValue >= P256_ORDER ||
            sValue.signum() <= 0 || sValue >= P256_ORDER
        ) {
            fail(ERR_DER)
        }
        // Low-S: s must not exceed n/2, so the twin signature using n - s is refused.
        if (requireLowS && sValue > P256_ORDER.shiftRight(1)) fail(ERR_NOT_LOW_S)
        return rValue to sValue
    }

    private fun JSONObject.keySet(): Set<String> = keys().asSequence().toSet()
    private fun ByteArray.sha256(): ByteArray = MessageDigest.getInstance("SHA-256").digest(this)
    /**
     * Two lowercase digits per byte, matching HASH; a byte of -1 gives ff.
     */
    private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }
    /**
     * Compared with MessageDigest.isEqual over the ASCII bytes of both strings.
     */
    private fun String.constant(other: String): Boolean = MessageDigest.isEqual(
        toByteArray(Charsets.US_ASCII),
        other.toByteArray(Charsets.US_ASCII)
    )
    /**
     * The Nothing return type lets callers use fail after an elvis operator and rely on smart
     * casts afterwards.
     */
    private fun fail(error: String): Nothing = throw IllegalArgumentException(error)

    /**
     * Remembers a small set of already verified (package, binding, trust set)
     * object identities. WeakReferences avoid pinning the objects; at most
     * eight entries are kept.
     */
    internal object VerifiedObjects {
        private const val CAPACITY = 8

        internal class Entry(
            pkg: JSONObject,
            binding: JSONObject,
            trust: ThreeEndDataPackageTrustSet
        ) {
            val pkg = WeakReference(pkg)
            val binding = WeakReference(binding)
            val trust = WeakReference(trust)

            /**
             * A collected reference returns null from get() and so never matches the non-null
             * arguments.
             */
            fun matches(
                pkg: JSONObject,
                binding: JSONObject,
                trustSet: ThreeEndDataPackageTrustSet
            ): Boolean =
                this.pkg.get() === pkg &&
                    this.binding.get() === binding &&
                    this.trust.get() === trustSet
        }

        private val entries = ArrayDeque<Entry>()

        @Synchronized
        fun contains(
            pkg: JSONObject,
            binding: JSONObject,
            trustSet: ThreeEndDataPackageTrustSet
        ): Boolean = entries.any { it.matches(pkg, binding, trustSet) }

        @Synchronized
        fun add(
            pkg: JSONObject,
            binding: JSONObject,
            trustSet: ThreeEndDataPackageTrustSet
        ) {
            // Drops an earlier entry for the same triple and entries whose package was collected,
            // then appends; when over capacity the oldest go first, so a ninth distinct triple
            // evicts the earliest.
            entries.removeAll { it.matches(pkg, binding, trustSet) || it.pkg.get() == null }
            entries += Entry(pkg, binding, trustSet)
            while (entries.size > CAPACITY) entries.removeFirst()
        }

        @Synchronized
        internal fun clearForTest() {
            entries.clear()
        }
    }
}
