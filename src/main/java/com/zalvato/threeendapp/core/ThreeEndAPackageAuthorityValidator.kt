/*
 * Checks a client data package and its binding object against an expected user id, and turns them
 * into a ThreeEndAPackageAuthority. It throws IllegalArgumentException carrying a short error code
 * at the first rule that fails. validate takes one of two paths. A package whose signature the
 * signature helper claims is verified against the trust set and checked by validateSigned, which
 * reuses validateCommon for the package fields. Any other package goes through the inline checks,
 * which end by recomputing the content hash over a canonical envelope. Both paths share the format
 * regexes, the time-window rule, the payload key rule and the binding cross-check, and nothing is
 * kept between calls.
 */
package com.zalvato.threeendapp.core

import java.security.MessageDigest
import java.time.Duration
import java.time.OffsetDateTime

import org.json.JSONObject

object ThreeEndAPackageAuthorityValidator {
    /**
     * The unsigned path requires exactly this value in the binding and reports it in the result.
     */
    const val CONTRACT_VERSION: String = "three-client-data-package-v1"
    /**
     * The unsigned path accepts this only together with REMINDER_CONTRACT_VERSION; it is compared
     * through sameSecret.
     */
    const val SCHEMA_HASH: String = "635c19e877672553bf8af3693e7ede08ec07d2f45dc49346fd8bdfc0f588b21c"
    /**
     * The signed path accepts only this reminder contract, while the unsigned path also accepts
     * the legacy pair.
     */
    const val REMINDER_CONTRACT_VERSION: String = "three-client-reminder-command-v2"

    /**
     * 旧版 reminder 契约的 schema hash；未签名的 v1 包仍接受它。
     */
    const val LEGACY_SCHEMA_HASH: String = "ac186fc21bd253291e41eb3bd3ad2f2e8ad5689dfbc7d4b6445c1e2bc156e21b"
    /**
     * It is accepted only when the binding's schema hash equals LEGACY_SCHEMA_HASH.
     */
    const val LEGACY_REMINDER_CONTRACT_VERSION: String = "three-client-reminder-command-v1"

    /**
     * This is the longest allowed span from generatedAt to validUntil: exactly 72 hours passes,
     * and one second more fails.
     */
    private val MAX_HORIZON: Duration = Duration.ofHours(72)
    /**
     * permissionLevel must be exactly one of these strings; it is checked but not carried into the
     * result.
     */
    private val VALID_LEVELS: Set<String> = setOf("ordinary", "member", "advanced")
    /**
     * This is the exact key set of an unsigned package, compared as sets: key order does not
     * matter, but any extra or missing key fails.
     */
    private val PACKAGE_FIELDS: Set<String> = setOf(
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
        "contentHash",
    )
    /**
     * This is the exact key set of an unsigned binding; the signed path checks the signature
     * helper's BINDING_FIELDS instead.
     */
    private val PACKAGE_BINDING_FIELDS: Set<String> = setOf(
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
    )
    /**
     * These are the allowed payload keys; only establishedReminders is required, and the other two
     * may be absent.
     */
    private val PAYLOAD_FIELDS: Set<String> = setOf(
        "establishedReminders",
        "flame2",
        "flame2Timeline",
    )

    /**
     * Returns the authority or throws IllegalArgumentException whose message is an error code.
     * trustSet defaults to ThreeEndDataPackageTrust.current() and is used only when a signature is
     * claimed.
     */
    fun validate(
        rawPackage: JSONObject,
        rawBinding: JSONObject,
        expectedUserId: String,
        trustSet: ThreeEndDataPackageTrustSet = ThreeEndDataPackageTrust.current(),
    ): ThreeEndAPackageAuthority {
        // verify runs before any field check, and the signed path continues only if verify
        // returns; that path never recomputes contentHash.
        if (ThreeEndClientDataPackageSignature.claims(rawPackage, rawBinding)) {
            ThreeEndClientDataPackageSignature.verify(rawPackage, rawBinding, trustSet)
            return validateSigned(rawPackage, rawBinding, expectedUserId)
        }
        // v1 包与绑定的字段集合必须精确匹配；多出或缺少的字段都被拒绝。
        if (keys(rawPackage) != PACKAGE_FIELDS) fail("data_package_fields_invalid")
        if (keys(rawBinding) != PACKAGE_BINDING_FIELDS) fail("data_package_binding_fields_invalid")
        // The expected id must itself match IDENTIFIER, so an empty expectedUserId fails here
        // before any comparison.
        val expectedOwner = identifier(expectedUserId, "data_package_expected_user_id_invalid")
        val userId = identifier(rawPackage.string("userId"), "data_package_user_id_invalid")
        if (userId != expectedOwner) fail("data_package_owner_mismatch")
        identifier(rawPackage.string("packageId"), "data_package_package_id_invalid")
        val permissionLevel = rawPackage.string("permissionLevel")
        if (permissionLevel !in VALID_LEVELS) fail("data_package_permission_invalid")
        val applicationId = identifier(rawPackage.string("applicationId"), "data_package_application_id_invalid")
        val infoRevision = rawPackage.positiveInt("infoRevision", "data_package_info_revision_invalid")
        val infoHash = hash(rawPackage.string("infoHash"), "data_package_info_hash_invalid")
        val dataVersion = identifier(rawPackage.string("dataVersion"), "data_package_data_version_invalid")
        val generated = offsetTime(rawPackage.string("generatedAt"), "data_package_generated_at_invalid")
        val serverTime = offsetTime(rawPackage.string("serverTime"), "data_package_server_time_invalid")
        val validUntil = offsetTime(rawPackage.string("validUntil"), "data_package_valid_until_invalid")
        // The span is measured between instants, so the offsets of the two timestamps do not
        // affect it.
        val horizon = Duration.between(generated.toInstant(), validUntil.toInstant())
        // serverTime must be the same instant as generatedAt, so 10:00+02:00 equals 08:00Z. The
        // span must be positive and at most MAX_HORIZON, which means validUntil equal to
        // generatedAt fails.
        if (!(
            serverTime.toInstant() == generated.toInstant() &&
                !horizon.isNegative &&
                !horizon.isZero &&
                horizon <= MAX_HORIZON
            )
        ) fail("data_package_time_relationship_invalid")
        // rawValue fails only on a missing key; a JSON null or a non-object value then fails the
        // cast with the same code.
        val payload = rawPackage.rawValue("payload", "data_package_payload_invalid") as? JSONObject
            ?: fail("data_package_payload_invalid")
        val payloadFields = keys(payload)
        // establishedReminders 必填且须为数组，其余字段只能取自 PAYLOAD_FIELDS。
        if (!(
            "establishedReminders" in payloadFields &&
                payloadFields.all { it in PAYLOAD_FIELDS } &&
                payload.optJSONArray("establishedReminders") != null
            )
        ) fail("data_package_payload_fields_invalid")
        // The payload content checks come after the key check. The timeline check also receives
        // the package's applicationId, infoRevision and infoHash.
        ThreeEndFlame2PayloadValidator.validate(payload)
        ThreeEndFlame2TimelineEnvelopeValidator.validate(payload, applicationId, infoRevision, infoHash)
        // contentHash is only format-checked here; it is compared with the recomputed hash last,
        // after every other rule has passed.
        val contentHash = hash(rawPackage.string("contentHash"), "data_package_content_hash_invalid")
        if (rawBinding.string("contractVersion") != CONTRACT_VERSION) fail("data_package_contract_version_mismatch")
        val schemaHash = hash(rawBinding.string("schemaHash"), "data_package_schema_hash_invalid")
        // INFORMATION_NUMBER is narrower than IDENTIFIER because it allows no dots or colons.
        val informationNumber = informationNumber(rawBinding.string("informationNumber"), "data_package_information_number_invalid")
        val infoSchemaVersion = identifier(rawBinding.string("infoSchemaVersion"), "data_package_info_schema_version_invalid")
        val infoSchemaHash = hash(rawBinding.string("infoSchemaHash"), "data_package_info_schema_hash_invalid")
        val reminderContractVersion = identifier(rawBinding.string("reminderContractVersion"), "data_package_reminder_contract_invalid")
        // 旧版与当前 reminder 契约各自只与其对应的 schema hash 成对接受。
        val acceptsLegacyReminder =
            reminderContractVersion == LEGACY_REMINDER_CONTRACT_VERSION &&
                sameSecret(schemaHash, LEGACY_SCHEMA_HASH)
        val acceptsCurrentReminder =
            reminderContractVersion == REMINDER_CONTRACT_VERSION &&
                sameSecret(schemaHash, SCHEMA_HASH)
        if (!acceptsLegacyReminder && !acceptsCurrentReminder) fail("data_package_reminder_contract_mismatch")
        // The binding must repeat the package's applicationId, infoRevision, infoHash and
        // dataVersion. A badly formatted binding infoHash fails with its own code, and && stops at
        // the first mismatch.
        if (!(
            rawBinding.string("applicationId") == applicationId &&
                rawBinding.positiveInt("infoRevision", "data_package_binding_info_revision_invalid") == infoRevision &&
                sameSecret(hash(rawBinding.string("infoHash"), "data_package_binding_info_hash_invalid"), infoHash) &&
                rawBinding.string("dataVersion") == dataVersion
            )
        ) fail("data_package_binding_mismatch")
        // The envelope is built from both objects with contentHash left out, so the hash covers
        // the binding as well and never includes itself.
        val canonicalEnvelope = canonicalPackageEnvelope(rawPackage, rawBinding)
        val calculatedContentHash = sha256(canonicalEnvelope)
        if (!sameSecret(contentHash, calculatedContentHash)) fail("data_package_content_hash_mismatch")
        // contractVersion is the constant, which the binding was already checked to equal.
        return ThreeEndAPackageAuthority(
            userId = userId,
            applicationId = applicationId,
            infoRevision = infoRevision,
            infoHash = infoHash,
            infoSchemaVersion = infoSchemaVersion,
            infoSchemaHash = infoSchemaHash,
            contractVersion = CONTRACT_VERSION,
            schemaHash = schemaHash,
            dataVersion = dataVersion,
            reminderContractVersion = reminderContractVersion,
            informationNumber = informationNumber,
        )
    }

    /** 已签名的 v3 数据包校验；签名已在调用前验证。 */
    private fun validateSigned(
        rawPackage: JSONObject,
        rawBinding: JSONObject,
        expectedUserId: String,
    ): ThreeEndAPackageAuthority {
        // The signed binding has its own exact key set, checked before any package field.
        if (keys(rawBinding) != ThreeEndClientDataPackageSignature.BINDING_FIELDS) {
            fail("data_package_binding_fields_invalid")
        }
        // Package fields get the same checks as the unsigned path, except that contentHash is only
        // format-checked.
        val common = validateCommon(rawPackage, expectedUserId)
        // 签名包只接受这一个固定的 schema hash。
        val schemaHash = hash(rawBinding.string("schemaHash"), "data_package_schema_hash_invalid")
        if (!sameSecret(schemaHash, ThreeEndClientDataPackageSignature.SCHEMA_HASH)) {
            fail("data_package_schema_hash_mismatch")
        }
        val informationNumber = informationNumber(rawBinding.string("informationNumber"), "data_package_information_number_invalid")
        val infoSchemaVersion = identifier(rawBinding.string("infoSchemaVersion"), "data_package_info_schema_version_invalid")
        val infoSchemaHash = hash(rawBinding.string("infoSchemaHash"), "data_package_info_schema_hash_invalid")
        val reminderContractVersion = identifier(rawBinding.string("reminderContractVersion"), "data_package_reminder_contract_invalid")
        if (reminderContractVersion != REMINDER_CONTRACT_VERSION) fail("data_package_reminder_contract_mismatch")
        // The key must be present and hold either an object or JSON null; the value is not
        // returned.
        val tripartiteBasis = rawBinding.rawValue("tripartiteBasis", "data_package_tripartite_basis_invalid")
        if (tripartiteBasis !is JSONObject && tripartiteBasis != JSONObject.NULL) fail("data_package_tripartite_basis_invalid")
        if (!(
            rawBinding.string("applicationId") == common.applicationId &&
                rawBinding.positiveInt("infoRevision", "data_package_binding_info_revision_invalid") == common.infoRevision &&
                sameSecret(hash(rawBinding.string("infoHash"), "data_package_binding_info_hash_invalid"), common.infoHash) &&
                rawBinding.string("dataVersion") == common.dataVersion
            )
        ) fail("data_package_binding_mismatch")
        // contractVersion is a fixed literal here, because this method never reads the binding's
        // own contractVersion.
        return ThreeEndAPackageAuthority(
            userId = common.userId,
            applicationId = common.applicationId,
            infoRevision = common.infoRevision,
            infoHash = common.infoHash,
            infoSchemaVersion = infoSchemaVersion,
            infoSchemaHash = infoSchemaHash,
            contractVersion = "three-client-data-package-v3",
            schemaHash = schemaHash,
            dataVersion = common.dataVersion,
            reminderContractVersion = reminderContractVersion,
            informationNumber = informationNumber,
        )
    }

    /**
     * These are the package values that validateCommon hands back to validateSigned for the
     * binding cross-check and the result.
     */
    private class CommonFields(
        val userId: String,
        val applicationId: String,
        val infoRevision: Int,
        val infoHash: String,
        val dataVersion: String,
    )

    /**
     * The rule order matches the unsigned path, so the same bad package fails with the same code
     * on either path up to the contentHash format check.
     */
    private fun validateCommon(rawPackage: JSONObject, expectedUserId: String): CommonFields {
        val expectedOwner = identifier(expectedUserId, "data_package_expected_user_id_invalid")
        val userId = identifier(rawPackage.string("userId"), "data_package_user_id_invalid")
        if (userId != expectedOwner) fail("data_package_owner_mismatch")
        identifier(rawPackage.string("packageId"), "data_package_package_id_invalid")
        val permissionLevel = rawPackage.string("permissionLevel")
        if (permissionLevel !in VALID_LEVELS) fail("data_package_permission_invalid")
        val applicationId = identifier(rawPackage.string("applicationId"), "data_package_application_id_invalid")
        val infoRevision = rawPackage.positiveInt("infoRevision", "data_package_info_revision_invalid")
        val infoHash = hash(rawPackage.string("infoHash"), "data_package_info_hash_invalid")
        val dataVersion = identifier(rawPackage.string("dataVersion"), "data_package_data_version_invalid")
        val generated = offsetTime(rawPackage.string("generatedAt"), "data_package_generated_at_invalid")
        val serverTime = offsetTime(rawPackage.string("serverTime"), "data_package_server_time_invalid")
        val validUntil = offsetTime(rawPackage.string("validUntil"), "data_package_valid_until_invalid")
        val horizon = Duration.between(generated.toInstant(), validUntil.toInstant())
        if (!(
            serverTime.toInstant() == generated.toInstant() &&
                !horizon.isNegative && !horizon.isZero && horizon <= MAX_HORIZON
            )
        ) fail("data_package_time_relationship_invalid")
        val payload = rawPackage.rawValue("payload", "data_package_payload_invalid") as? JSONObject
            ?: fail("data_package_payload_invalid")
        val payloadFields = keys(payload)
        if (!(
            "establishedReminders" in payloadFields &&
                payloadFields.all { it in PAYLOAD_FIELDS } &&
                payload.optJSONArray("establishedReminders") != null
            )
        ) fail("data_package_payload_fields_invalid")
        ThreeEndFlame2PayloadValidator.validate(payload)
        ThreeEndFlame2TimelineEnvelopeValidator.validate(payload, applicationId, infoRevision, infoHash)
        hash(rawPackage.string("contentHash"), "data_package_content_hash_invalid")
        return CommonFields(userId, applicationId, infoRevision, infoHash, dataVersion)
    }

    /**
     * Matches 1 to 192 characters starting with a letter or digit: "a.b:c-1" passes, while ".a"
     * and an empty string fail.
     */
    private val IDENTIFIER = Regex("^[A-Za-z0-9][A-Za-z0-9._:-]{0,191}$")
    /**
     * Requires exactly 64 lowercase hex digits, so an uppercase digest fails.
     */
    private val HASH = Regex("^[0-9a-f]{64}$")
    /**
     * Matches 1 to 64 characters made of letters, digits, underscore and hyphen, starting with a
     * letter or digit.
     */
    private val INFORMATION_NUMBER = Regex("^[A-Za-z0-9][A-Za-z0-9_-]{0,63}$")

    /**
     * Builds the key set used for the exact-match rules; duplicate keys cannot occur in a
     * JSONObject.
     */
    private fun keys(value: JSONObject): Set<String> = value.keys().asSequence().toSet()

    /**
     * A missing key, a JSON null or a non-string fails, with the code built from the key: a
     * numeric userId gives data_package_userId_invalid, unlike the format code
     * data_package_user_id_invalid.
     */
    private fun JSONObject.string(key: String): String = opt(key) as? String ?: fail("data_package_${key}_invalid")

    /** The stored value as it is, JSON null included; only a missing key fails. */
    private fun JSONObject.rawValue(key: String, error: String): Any = opt(key) ?: fail(error)

    /**
     * Int values pass, and Long values no greater than Int.MAX_VALUE are converted; doubles,
     * strings and other types fail. The result must be above zero: 3 gives 3, 0 fails, 3000000000
     * fails.
     */
    private fun JSONObject.positiveInt(key: String, error: String): Int = when (val value = opt(key)) {
        is Int -> value
        is Long -> value.takeIf { it <= Int.MAX_VALUE }?.toInt()
        else -> null
    }?.takeIf { it > 0 } ?: fail(error)

    private fun identifier(value: String, error: String): String = value.takeIf(IDENTIFIER::matches) ?: fail(error)

    private fun hash(value: String, error: String): String = value.takeIf(HASH::matches) ?: fail(error)

    private fun informationNumber(value: String, error: String): String =
        value.takeIf(INFORMATION_NUMBER::matches) ?: fail(error)

    /**
     * Any parse failure, including a timestamp without an offset, becomes the given error code.
     */
    private fun offsetTime(value: String, error: String): OffsetDateTime =
        runCatching { OffsetDateTime.parse(value) }.getOrElse { fail(error) }

    /** Compares without stopping at the first differing byte. */
    private fun sameSecret(first: String, second: String): Boolean =
        MessageDigest.isEqual(first.toByteArray(Charsets.UTF_8), second.toByteArray(Charsets.UTF_8))

    /** The unsigned package's hash input: the canonical envelope without its own contentHash. */
    private fun canonicalPackageEnvelope(rawPackage: JSONObject, rawBinding: JSONObject): ByteArray =
        ThreeEndPythonCanonicalJson.envelope(rawPackage, rawBinding, setOf("contentHash"))

    /**
     * Produces 64 lowercase hex characters, the same form HASH accepts, so it can be compared
     * directly with the stored contentHash.
     */
    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * The return type Nothing lets the helpers use this after ?: and after getOrElse; callers see
     * only IllegalArgumentException carrying the code.
     */
    private fun fail(error: String): Nothing = throw IllegalArgumentException(error)
}
