/*
 * Wraps an atomic storage port with size limits, checkpoint hooks and read-back verification, and
 * builds and checks self-hashed JSON descriptors. A write runs in a fixed order: a size check, the
 * port write, the checkpoint, then a re-read whose SHA-256 must match the input. encodeDescriptor
 * and decodeDescriptor both go through canonicalJsonHash, which sorts keys, so the hash does not
 * depend on the JSON key order. A stored descriptor must hold exactly its fields plus
 * contractVersion and descriptorHash.
 */
package com.zalvato.threeendapp.core

import java.security.MessageDigest
import org.json.JSONObject

class ThreeEndReminderSlotStorageCore(
    private val storage: ThreeEndReminderAtomicStoragePort,
    private val failures: ThreeEndReminderFailureInjector = ThreeEndReminderFailureInjector.NONE,
) {
    fun exists(path: String): Boolean = storage.exists(path)

    fun read(path: String, maximumBytes: Int): ByteArray = storage.read(path, maximumBytes)

    fun readText(path: String, maximumBytes: Int): String = read(path, maximumBytes).toString(Charsets.UTF_8)

    /**
     * Oversized input is rejected before storage is touched. If the checkpoint throws, the new
     * bytes stay stored but unverified; a digest mismatch on re-read throws
     * IllegalArgumentException.
     */
    fun write(path: String, value: ByteArray, maximumBytes: Int, checkpoint: String) {
        require(value.size <= maximumBytes) { "reminder_storage_payload_too_large" }
        storage.write(path, value, maximumBytes)
        failures.checkpoint(checkpoint)
        val persisted = sha256(storage.read(path, maximumBytes))
        require(persisted.secureEquals(sha256(value))) { "reminder_storage_write_verification_failed" }
    }

    fun writeText(path: String, value: String, maximumBytes: Int, checkpoint: String) {
        write(path, value.toByteArray(Charsets.UTF_8), maximumBytes, checkpoint)
    }

    fun moveDirectory(from: String, to: String, checkpoint: String) {
        // A false result from the port throws before the checkpoint runs.
        require(storage.moveDirectory(from, to)) { "reminder_storage_directory_move_failed" }
        failures.checkpoint(checkpoint)
    }

    fun list(path: String): List<String> = storage.list(path)

    fun delete(path: String, checkpoint: String): Boolean {
        val deleted = storage.delete(path)
        // The checkpoint runs whether or not anything was deleted.
        failures.checkpoint(checkpoint)
        return deleted
    }

    fun fileHash(path: String, maximumBytes: Int): String? {
        // Returns null only for a missing path; read errors propagate.
        return if (storage.exists(path)) sha256(storage.read(path, maximumBytes)) else null
    }

    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun String.secureEquals(other: String): Boolean =
        MessageDigest.isEqual(toByteArray(Charsets.US_ASCII), other.toByteArray(Charsets.US_ASCII))

    fun encodeDescriptor(contractVersion: String, fields: Map<String, Any?>): ByteArray {
        require(contractVersion.isNotBlank()) { "reminder_descriptor_contract_invalid" }
        val root = JSONObject().put("contractVersion", contractVersion)
        // A null value is stored as JSONObject.NULL so the key stays present, which
        // decodeDescriptor needs because it checks the exact key set.
        fields.toSortedMap().forEach { (key, value) ->
            require(key != "descriptorHash" && key != "contractVersion") {
                "reminder_descriptor_reserved_field"
            }
            root.put(key, value ?: JSONObject.NULL)
        }
        // The hash is taken before descriptorHash is added and excludes that key anyway, so
        // decoding can recompute it from the finished object.
        root.put("descriptorHash", canonicalJsonHash(root, "descriptorHash"))
        return root.toString().toByteArray(Charsets.UTF_8)
    }

    fun decodeDescriptor(
        bytes: ByteArray,
        expectedContractVersion: String,
        requiredFields: Set<String>,
    ): Map<String, Any?> {
        val root = JSONObject(bytes.toString(Charsets.UTF_8))
        // The stored keys must match the required fields plus the reserved ones exactly.
        val expected = requiredFields + setOf("contractVersion", "descriptorHash")
        require(root.keys().asSequence().toSet() == expected) { "reminder_descriptor_fields_invalid" }
        require(root.getString("contractVersion") == expectedContractVersion) {
            "reminder_descriptor_contract_invalid"
        }
        require(root.getString("descriptorHash").secureEquals(canonicalJsonHash(root, "descriptorHash"))) {
            "reminder_descriptor_hash_invalid"
        }
        // JSONObject.NULL maps back to Kotlin null, so nulls survive a round trip.
        return requiredFields.associateWith { key -> root.get(key).takeUnless { it == JSONObject.NULL } }
    }

    fun canonicalJsonHash(root: JSONObject, excluded: String? = null): String {
        val canonical = root.keys().asSequence()
            .filter { it != excluded }
            .sorted()
            .joinToString("\u001f") { key ->
                "$key=${canonicalValue(root.get(key))}"
            }
        return sha256(canonical.toByteArray(Charsets.UTF_8))
    }

    private fun canonicalValue(value: Any?): String = when {
        value == null || value == JSONObject.NULL -> "null"
        // Nested objects are canonicalised recursively with sorted keys. Anything else, including
        // arrays, uses its toString text.
        value is JSONObject -> value.keys().asSequence().sorted().joinToString(",", "{", "}") { key ->
            "$key:${canonicalValue(value.get(key))}"
        }
        else -> value.toString()
    }
}
