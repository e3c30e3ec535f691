/*
 * Persists one reminder migration baseline record as a sealed JSON file and moves it through
 * ordered states. Every change goes through write, which checks the record, stamps a SHA-256 seal
 * over all other fields, writes the file atomically and reads it back. read rejects a file with
 * extra or missing keys or a seal mismatch. capture creates the record, advance and resetCaptured
 * move its state under a matching migrationTx, markCommitted records the final slots and hashes,
 * and clearCommitted deletes the record once it is committed.
 */
package com.zalvato.threeendapp.core

import android.content.Context
import android.util.AtomicFile
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

/**
 * Holds no cached copy: every method reads the file again, so the file is the only shared state
 * between calls.
 */
internal class ThreeEndReminderLegacyBaselineStore(context: Context) {
    /**
     * Fixed location under the app's private files directory; the parent folder is created on
     * first write.
     */
    private val target = File(
        context.applicationContext.filesDir,
        "three_end/reminder_legacy_baseline_v1.json"
    )

    /**
     * Only a record in CAPTURED state may start the baseline.
     */
    fun capture(value: ThreeEndReminderLegacyBaseline): ThreeEndReminderLegacyBaseline {
        require(value.state == ThreeEndReminderLegacyBaselineState.CAPTURED)
        // Repeat captures are idempotent: with a record already stored, the same sourceHash
        // returns the stored copy unchanged and a different one fails instead of overwriting.
        read()?.let { existing ->
            require(existing.sourceHash == value.sourceHash) {
                "reminder_legacy_baseline_source_conflict"
            }
            return existing
        }
        return write(value)
    }

    /**
     * Moves the record forward exactly one stage for the transaction that owns it.
     */
    fun advance(
        expectedTx: String,
        state: ThreeEndReminderLegacyBaselineState
    ): ThreeEndReminderLegacyBaseline {
        val current = requireNotNull(read()) {
            "reminder_legacy_baseline_missing"
        }
        // The new ordinal must be exactly one above the stored one, so a stored ordinal of 1
        // accepts only ordinal 2; skipping or repeating a stage fails.
        require(
            current.migrationTx == expectedTx &&
                state.ordinal == current.state.ordinal + 1
        ) {
            "reminder_legacy_baseline_stage_invalid"
        }
        // The blank seal is never stored, because write computes a new one from the other fields.
        return write(current.copy(state = state, baselineSealHash = ""))
    }

    /**
     * Returns to CAPTURED from any stage, keeping all other fields, but only for the owning
     * transaction.
     */
    fun resetCaptured(expectedTx: String): ThreeEndReminderLegacyBaseline {
        val current = requireNotNull(read()) {
            "reminder_legacy_baseline_missing"
        }
        require(current.migrationTx == expectedTx)
        return write(
            current.copy(
                state = ThreeEndReminderLegacyBaselineState.CAPTURED,
                baselineSealHash = ""
            )
        )
    }

    /**
     * Commits the record with the final slot evidence from a pair seal whose transaction matches
     * the stored one.
     */
    fun markCommitted(
        expectedTx: String,
        seal: ThreeEndReminderCommittedPairSeal.Value
    ): ThreeEndReminderLegacyBaseline {
        val current = requireNotNull(read()) {
            "reminder_legacy_baseline_missing"
        }
        require(current.migrationTx == expectedTx && seal.transactionId == expectedTx)
        // Joins thirteen seal fields with the unit separator, so one value cannot merge into the
        // next, and hashes the result into one fingerprint.
        val pairSealHash = sha256(
            listOf(
                seal.packageSlot,
                seal.packageHash,
                seal.indexSlot.toString(),
                seal.indexHash,
                seal.ledgerSlot.toString(),
                seal.ledgerHash,
                seal.bindingHash,
                seal.origin,
                seal.userId,
                seal.applicationId,
                seal.informationNumber,
                seal.infoRevision.toString(),
                seal.infoHash
            ).joinToString(separator = "\u001F")
        )
        // A repeat call on a committed record writes nothing and succeeds only if every stored
        // final value and the fingerprint match this seal.
        if (current.state == ThreeEndReminderLegacyBaselineState.COMMITTED) {
            require(
                current.finalPackageSlot == seal.packageSlot &&
                    current.finalPackageHash == seal.packageHash &&
                    current.finalIndexSlot == seal.indexSlot &&
                    current.finalIndexHash == seal.indexHash &&
                    current.finalLedgerSlot == seal.ledgerSlot &&
                    current.finalLedgerHash == seal.ledgerHash &&
                    current.finalPairSealHash == pairSealHash
            ) {
                "reminder_legacy_baseline_committed_evidence_mismatch"
            }
            return current
        }
        // A first commit is allowed only from V2_JOURNALED.
        require(current.state == ThreeEndReminderLegacyBaselineState.V2_JOURNALED) {
            "reminder_legacy_baseline_not_v2_journaled"
        }
        return write(
            current.copy(
                state = ThreeEndReminderLegacyBaselineState.COMMITTED,
                finalPackageSlot = seal.packageSlot,
                finalPackageHash = seal.packageHash,
                finalIndexSlot = seal.indexSlot,
                finalIndexHash = seal.indexHash,
                finalLedgerSlot = seal.ledgerSlot,
                finalLedgerHash = seal.ledgerHash,
                finalPairSealHash = pairSealHash,
                baselineSealHash = ""
            )
        )
    }

    /**
     * Returns null when no file exists; any other defect in the stored file throws instead of
     * returning null.
     */
    fun read(): ThreeEndReminderLegacyBaseline? {
        if (!target.exists()) return null
        // AtomicFile.openRead also picks up a complete backup left by an interrupted write.
        val read = AtomicFile(target).openRead()
        val text = read.bufferedReader(Charsets.UTF_8).use { it.readText() }
        val root = JSONObject(text)
        // The key set must match FIELDS exactly, so a file with an extra or missing key is
        // rejected before the seal is checked.
        require(root.keys().asSequence().toSet() == FIELDS)
        // The stored seal is kept aside and later copied into the returned record unchanged.
        val storedHash = root.getString("baselineSealHash")
        // The seal covers every field except itself.
        val withoutSeal = JSONObject(root.toString()).apply {
            remove("baselineSealHash")
        }
        // The seal is recomputed over the copy without it and compared with the stored value.
        require(secure(storedHash, canonicalHash(withoutSeal))) {
            "reminder_legacy_baseline_hash_invalid"
        }
        // Empty strings and -1 stand for null in the file, so optional fields map back to null: a
        // capturedIndexPointer of -1 becomes null and 0 stays 0.
        return ThreeEndReminderLegacyBaseline(
            sourceHash = root.getString("sourceHash"),
            originalStage = ThreeEndReminderActivationStage.valueOf(
                root.getString("originalStage")
            ),
            packageSlot = root.getString("packageSlot"),
            packageHash = root.getString("packageHash"),
            indexSlot = root.getInt("indexSlot"),
            indexHash = root.getString("indexHash"),
            bindingHash = root.getString("bindingHash"),
            origin = root.getString("origin"),
            userId = root.getString("userId"),
            applicationId = root.getString("applicationId"),
            informationNumber = root.getString("informationNumber"),
            infoRevision = root.getInt("infoRevision"),
            infoHash = root.getString("infoHash"),
            capturedPackagePointer = root.optString("capturedPackagePointer")
                .takeIf(String::isNotBlank),
            capturedIndexPointer = root.optInt("capturedIndexPointer", -1)
                .takeIf { it >= 0 },
            ledgerKind = ThreeEndReminderLegacyLedgerKind.valueOf(
                root.getString("ledgerKind")
            ),
            ledgerSourceHash = root.getString("ledgerSourceHash"),
            ledgerSchemaVersion = root.getInt("ledgerSchemaVersion"),
            migrationTx = root.getString("migrationTx"),
            state = ThreeEndReminderLegacyBaselineState.valueOf(
                root.getString("state")
            ),
            finalPackageSlot = root.optString("finalPackageSlot")
                .takeIf(String::isNotBlank),
            finalPackageHash = root.optString("finalPackageHash")
                .takeIf(String::isNotBlank),
            finalIndexSlot = root.optInt("finalIndexSlot", -1)
                .takeIf { it >= 0 },
            finalIndexHash = root.optString("finalIndexHash")
                .takeIf(String::isNotBlank),
            finalLedgerSlot = root.optInt("finalLedgerSlot", -1)
                .takeIf { it >= 0 },
            finalLedgerHash = root.optString("finalLedgerHash")
                .takeIf(String::isNotBlank),
            finalPairSealHash = root.optString("finalPairSealHash")
                .takeIf(String::isNotBlank),
            baselineSealHash = storedHash
        ).also(::validate)
    }

    /**
     * Returns true when no record exists, so calling it again after a delete still succeeds.
     */
    fun clearCommitted(transactionId: String): Boolean {
        val current = read() ?: return true
        require(
            current.migrationTx == transactionId &&
                current.state == ThreeEndReminderLegacyBaselineState.COMMITTED
        )
        // Counts the record as cleared if the delete succeeds or the file is already gone.
        return target.delete() || !target.exists()
    }

    /**
     * Writes the whole record every time; any baselineSealHash on the input is ignored.
     */
    private fun write(
        value: ThreeEndReminderLegacyBaseline
    ): ThreeEndReminderLegacyBaseline {
        // Invalid records fail before anything touches the disk.
        validate(value)
        val root = JSONObject()
            .put("contractVersion", CONTRACT)
            .put("sourceHash", value.sourceHash)
            .put("originalStage", value.originalStage.name)
            .put("packageSlot", value.packageSlot)
            .put("packageHash", value.packageHash)
            .put("indexSlot", value.indexSlot)
            .put("indexHash", value.indexHash)
            .put("bindingHash", value.bindingHash)
            .put("origin", value.origin)
            .put("userId", value.userId)
            .put("applicationId", value.applicationId)
            .put("informationNumber", value.informationNumber)
            .put("infoRevision", value.infoRevision)
            .put("infoHash", value.infoHash)
            .put(
                "capturedPackagePointer",
                value.capturedPackagePointer.orEmpty()
            )
            .put("capturedIndexPointer", value.capturedIndexPointer ?: -1)
            .put("ledgerKind", value.ledgerKind.name)
            .put("ledgerSourceHash", value.ledgerSourceHash)
            .put("ledgerSchemaVersion", value.ledgerSchemaVersion)
            .put("migrationTx", value.migrationTx)
            .put("state", value.state.name)
            .put("finalPackageSlot", value.finalPackageSlot.orEmpty())
            .put("finalPackageHash", value.finalPackageHash.orEmpty())
            .put("finalIndexSlot", value.finalIndexSlot ?: -1)
            .put("finalIndexHash", value.finalIndexHash.orEmpty())
            .put("finalLedgerSlot", value.finalLedgerSlot ?: -1)
            .put("finalLedgerHash", value.finalLedgerHash.orEmpty())
            .put("finalPairSealHash", value.finalPairSealHash.orEmpty())
        // The seal is computed before its own key is added, matching the copy read checks with the
        // seal removed.
        root.put("baselineSealHash", canonicalHash(root))
        val content = root.toString().toByteArray(Charsets.UTF_8)
        target.parentFile?.mkdirs()
        val atomic = AtomicFile(target)
        // startWrite writes to a separate file; the target changes only when finishWrite
        // completes.
        val write = atomic.startWrite()
        try {
            write.write(content)
            // Flushes the bytes to storage before finishWrite renames the new file into place.
            write.fd.sync()
            atomic.finishWrite(write)
        } catch (error: Throwable) {
            // Discards the partial write so the previous file stays the valid copy, then rethrows.
            atomic.failWrite(write)
            throw error
        }
        // Reads the file back, so the return value has passed the same key, seal and validation
        // checks as any later read.
        return requireNotNull(read())
    }

    /**
     * Shared by read and write, so an invalid record can neither be stored nor loaded.
     */
    private fun validate(v: ThreeEndReminderLegacyBaseline) {
        // Package slots are "a" or "b", index slots 0 or 1, and infoRevision starts at 1.
        require(
            v.packageSlot in setOf("a", "b") &&
                v.indexSlot in 0..1 &&
                v.infoRevision > 0
        )
        // Each listed hash must be 64 lowercase hex characters, the same form sha256 produces.
        require(
            listOf(
                v.sourceHash,
                v.packageHash,
                v.indexHash,
                v.bindingHash,
                v.infoHash,
                v.ledgerSourceHash
            ).all(HASH::matches)
        )
        // migrationTx must parse as a UUID; the parse exception is turned into a failed
        // requirement.
        require(runCatching { UUID.fromString(v.migrationTx) }.isSuccess)
        require(
            v.origin.isNotBlank() &&
                v.userId.isNotBlank() &&
                v.applicationId.isNotBlank() &&
                v.informationNumber.isNotBlank()
        )
        // An EMPTY ledger must have schema version 0, and any other kind a positive version.
        val ledgerMarkerValid = if (
            v.ledgerKind == ThreeEndReminderLegacyLedgerKind.EMPTY
        ) {
            v.ledgerSchemaVersion == 0
        } else {
            v.ledgerSchemaVersion > 0
        }
        require(ledgerMarkerValid)
        // A committed record needs every final value; listOfNotNull drops missing hashes, so a
        // size below 4 means one was null.
        if (v.state == ThreeEndReminderLegacyBaselineState.COMMITTED) {
            require(
                v.finalPackageSlot in setOf("a", "b") &&
                    (v.finalIndexSlot ?: -1) in 0..1 &&
                    (v.finalLedgerSlot ?: -1) in 0..1 &&
                    listOfNotNull(
                        v.finalPackageHash,
                        v.finalIndexHash,
                        v.finalLedgerHash,
                        v.finalPairSealHash
                    ).let { hashes ->
                        hashes.size == 4 && hashes.all(HASH::matches)
                    }
            )
        }
    }

    // Hashes "key=value" pairs in sorted key order, joined by the unit separator.
    private fun canonicalHash(value: JSONObject): String =
        sha256(
            value.keys()
                .asSequence()
                .sorted()
                .joinToString(separator = "\u001F") { key ->
                    "$key=${value.get(key)}"
                }
        )

    /**
     * Gives lowercase hex with two digits per byte, 64 characters in all.
     */
    private fun sha256(value: String): String {
        return java.security.MessageDigest
            .getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { byte ->
                "%02x".format(byte)
            }
    }

    /**
     * Compares the UTF-8 bytes of both strings with MessageDigest.isEqual.
     */
    private fun secure(a: String, b: String): Boolean =
        java.security.MessageDigest.isEqual(
            a.toByteArray(Charsets.UTF_8),
            b.toByteArray(Charsets.UTF_8)
        )

    private companion object {
        // Written as contractVersion in every file and covered by the seal.
        const val CONTRACT = "three-reminder-legacy-baseline-v1"
        // Full-string match for a lowercase hex SHA-256 digest.
        val HASH = Regex("^[0-9a-f]{64}$")
        // Every key write produces, the seal included; read requires exactly this set.
        val FIELDS = setOf(
            "contractVersion",
            "sourceHash",
            "originalStage",
            "packageSlot",
            "packageHash",
            "indexSlot",
            "indexHash",
            "bindingHash",
            "origin",
            "userId",
            "applicationId",
            "informationNumber",
            "infoRevision",
            "infoHash",
            "capturedPackagePointer",
            "capturedIndexPointer",
            "ledgerKind",
            "ledgerSourceHash",
            "ledgerSchemaVersion",
            "migrationTx",
            "state",
            "baselineSealHash",
            "finalPackageSlot",
            "finalPackageHash",
            "finalIndexSlot",
            "finalIndexHash",
            "finalLedgerSlot",
            "finalLedgerHash",
            "finalPairSealHash"
        )
    }
}
