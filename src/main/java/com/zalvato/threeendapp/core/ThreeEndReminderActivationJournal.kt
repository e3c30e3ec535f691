/*
 * Keeps one reminder-activation record as a JSON file under the app's files directory, sealed with
 * a SHA-256 over a sorted-key serialization so that an edited file fails on read. begin writes the
 * first record at PREPARED_PACKAGE, advance moves it forward exactly one stage per call, and the
 * clear methods delete it once the transaction id matches. commitPrepared and recover give the
 * same file to ThreeEndReminderActivationMachine through recordPort. A journal in the older 14-key
 * format is never decoded as a current record: preserveLegacySource copies it byte for byte to a
 * second file, checks the copy, then deletes the original. After that, readLegacySource and
 * clearLegacySource work from the copy.
 */
package com.zalvato.threeendapp.core

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import kotlin.io.readText
import kotlin.text.Charsets
import org.json.JSONObject

/**
 * The failure injector defaults to NONE; write() calls its checkpoint after each committed record
 * write.
 */
internal class ThreeEndReminderActivationJournal(
    context: Context,
    private val failures: ThreeEndReminderFailureInjector = ThreeEndReminderFailureInjector.NONE,
) {
    /**
     * Only the application context is kept, and it is used just to find filesDir.
     */
    private val appContext = context.applicationContext
    private val target = File(appContext.filesDir, "three_end/reminder_activation_journal_v1.json")
    /**
     * Holds the preserved byte copy of a legacy journal, separate from the live journal at target.
     */
    private val legacySourceTarget = File(appContext.filesDir, "three_end/reminder_activation_legacy_source_v1.json")

    fun begin(value: ThreeEndReminderActivationRecord) {
        // Only a first-stage record may open a transaction; later stages must come through
        // advance.
        require(value.stage == ThreeEndReminderActivationStage.PREPARED_PACKAGE)
        requireValid(value)
        write(value)
    }

    fun advance(
        transactionId: String,
        stage: ThreeEndReminderActivationStage,
    ): ThreeEndReminderActivationRecord {
        // A missing file makes read() return null, which is turned into an error here rather than
        // starting a new record.
        val current = read() ?: throw IllegalArgumentException("reminder_activation_journal_missing")
        require(current.transactionId == transactionId) { "reminder_activation_transaction_mismatch" }
        // The new stage must be the enum constant right after the stored one, so stages can't be
        // skipped, repeated or rolled back.
        require(stage.ordinal == current.stage.ordinal + 1) { "reminder_activation_stage_invalid" }
        val result = current.copy(stage = stage)
        write(result)
        return result
    }

    /**
     * onFailure rethrows, so getOrNull only ever passes on a successful result; null means the
     * file does not exist, and any parse, hash or validation error surfaces as
     * IllegalStateException with the original cause.
     */
    fun read(): ThreeEndReminderActivationRecord? = runCatching { readRecord() }
        .onFailure { throw IllegalStateException("reminder_activation_journal_unreadable", it) }
        .getOrNull()

    private fun readRecord(): ThreeEndReminderActivationRecord? {
        if (!target.exists()) return null
        val raw = AtomicFile(target).openRead().bufferedReader(Charsets.UTF_8).use { it.readText() }
        val root = JSONObject(raw)
        // The key set must match exactly, so an extra, missing or renamed key rejects the file
        // before its values are looked at.
        val names = root.keys().asSequence().toSet()
        if (names != FIELDS && names != LEGACY_FIELDS) {
            throw IllegalArgumentException("reminder_activation_journal_fields_invalid")
        }
        val stored = root.getString("journalHash")
        // The hash was computed before journalHash was added, so it must be removed before
        // recomputing or no file would ever match.
        root.remove("journalHash")
        require(secure(stored, sha256(canonical(root)))) { "reminder_activation_journal_hash_invalid" }
        // Legacy files are hash-checked first, so a damaged legacy file reports a hash error and
        // an intact one asks for migration.
        if (names != FIELDS) throw IllegalArgumentException("reminder_activation_legacy_migration_required")
        return decode(root).also(::requireValid)
    }

    /**
     * Returns true when there is no journal; false for another transaction or a record not yet
     * COMMITTED; otherwise true only if the file is gone or deleted.
     */
    fun clearCommitted(transactionId: String): Boolean {
        val current = read() ?: return true
        if (current.transactionId != transactionId ||
            current.stage != ThreeEndReminderActivationStage.COMMITTED
        ) return false
        return !target.exists() || target.delete()
    }

    /**
     * Same as clearCommitted but accepts the record at any stage, as long as the transaction id
     * matches.
     */
    fun clearRecovered(transactionId: String): Boolean {
        val current = read() ?: return true
        if (current.transactionId != transactionId) return false
        return !target.exists() || target.delete()
    }

    /**
     * A new machine is built per call; the files are the only state carried between calls.
     */
    fun commitPrepared(transactionId: String, ports: Ports) {
        ThreeEndReminderActivationMachine(recordPort(), ports).commitPrepared(transactionId)
    }

    fun recover(ports: Ports): ThreeEndReminderRecoveryDecision =
        ThreeEndReminderActivationMachine(recordPort(), ports).recover()

    /**
     * Adds reads of the currently active package and index slots to the machine's slot operations.
     */
    internal interface Ports : ThreeEndReminderActivationMachine.SlotPorts {
        fun activePackageSlot(): String?
        fun activeIndexSlot(): Int?
    }

    internal fun recordPort(): ThreeEndReminderActivationMachine.RecordPort =
        object : ThreeEndReminderActivationMachine.RecordPort {
            // Qualified with the outer this, because a plain read() here would call this object's
            // own read and recurse.
            override fun read(): ThreeEndReminderActivationRecord? = this@ThreeEndReminderActivationJournal.read()
            override fun save(value: ThreeEndReminderActivationRecord) = write(value)

            // The machine's clear ignores the stage and uses the recovery rule.
            override fun clear(transactionId: String): Boolean =
                clearRecovered(transactionId)
        }

    private fun slotMatches(actual: String?, expected: String): Boolean =
        actual != null && secure(actual.lowercase(), expected.lowercase())

    private fun write(value: ThreeEndReminderActivationRecord) {
        requireValid(value)
        // Creates the three_end directory on first use so startWrite can create the file.
        target.parentFile?.mkdirs()
        val root = encode(value)
        // The hash covers every other field in canonical form and is then stored next to them.
        root.put("journalHash", sha256(canonical(root)))
        AtomicFile(target).run {
            val stream = startWrite()
            try {
                stream.write(root.toString().toByteArray(Charsets.UTF_8))
                finishWrite(stream)
                // Runs only after finishWrite, with a name built from the stage, e.g.
                // PREPARED_PACKAGE gives "journal.prepared_package".
                failures.checkpoint("journal.${value.stage.name.lowercase()}")
            } catch (error: Throwable) {
                failWrite(stream)
                throw error
            }
        }
    }

    /**
     * Absent old values are written as JSONObject.NULL because org.json's put with null removes
     * the key, which would break the exact key-set check in readRecord.
     */
    private fun encode(v: ThreeEndReminderActivationRecord): JSONObject = JSONObject()
        .put("contractVersion", CONTRACT_VERSION)
        .put("transactionId", v.transactionId)
        .put("stage", v.stage.name)
        .put("bindingHash", v.bindingHash)
        .put("infoRevision", v.infoRevision)
        .put("oldPackageSlot", v.oldPackageSlot ?: JSONObject.NULL)
        .put("oldPackageHash", v.oldPackageHash ?: JSONObject.NULL)
        .put("newPackageSlot", v.newPackageSlot)
        .put("newPackageHash", v.newPackageHash)
        .put("oldIndexSlot", v.oldIndexSlot ?: JSONObject.NULL)
        .put("oldIndexHash", v.oldIndexHash ?: JSONObject.NULL)
        .put("newIndexSlot", v.newIndexSlot)
        .put("newIndexHash", v.newIndexHash)
        .put("oldLedgerSlot", v.oldLedgerSlot ?: JSONObject.NULL)
        .put("oldLedgerHash", v.oldLedgerHash ?: JSONObject.NULL)
        .put("newLedgerSlot", v.newLedgerSlot)
        .put("newLedgerHash", v.newLedgerHash)
        .put("newPackageDescriptorHash", v.newPackageDescriptorHash)
        .put("newIndexDescriptorHash", v.newIndexDescriptorHash)
        .put("newLedgerDescriptorHash", v.newLedgerDescriptorHash)

    /**
     * Assumes readRecord already checked the key set and hash; enum and number conversions still
     * throw on bad values.
     */
    private fun decode(v: JSONObject): ThreeEndReminderActivationRecord =
        ThreeEndReminderActivationRecord(
            transactionId = v.getString("transactionId"),
            stage = ThreeEndReminderActivationStage.valueOf(v.getString("stage")),
            bindingHash = v.getString("bindingHash"),
            infoRevision = v.getInt("infoRevision"),
            oldPackageSlot = v.nullableString("oldPackageSlot"),
            oldPackageHash = v.nullableString("oldPackageHash"),
            newPackageSlot = v.getString("newPackageSlot"),
            newPackageHash = v.getString("newPackageHash"),
            oldIndexSlot = v.nullableInt("oldIndexSlot"),
            oldIndexHash = v.nullableString("oldIndexHash"),
            newIndexSlot = v.getInt("newIndexSlot"),
            newIndexHash = v.getString("newIndexHash"),
            oldLedgerSlot = v.nullableInt("oldLedgerSlot"),
            oldLedgerHash = v.nullableString("oldLedgerHash"),
            newLedgerSlot = v.getInt("newLedgerSlot"),
            newLedgerHash = v.getString("newLedgerHash"),
            newPackageDescriptorHash = v.getString("newPackageDescriptorHash"),
            newIndexDescriptorHash = v.getString("newIndexDescriptorHash"),
            newLedgerDescriptorHash = v.getString("newLedgerDescriptorHash"),
        )

    // Prefers the preserved copy; falls back to a legacy-format journal still at the main path.
    fun readLegacySource(): ThreeEndReminderLegacyActivationSource? {
        // The preserved copy wins even when a journal also exists at target.
        val source = when {
            legacySourceTarget.exists() -> legacySourceTarget
            target.exists() -> target
            else -> return null
        }
        val raw = AtomicFile(source).openRead().bufferedReader(Charsets.UTF_8).use { it.readText() }
        val root = JSONObject(raw)
        // A current-format journal at target gives null here rather than an error, so it is not
        // mistaken for a legacy one.
        if (root.keys().asSequence().toSet() != LEGACY_FIELDS) return null
        val stored = root.getString("journalHash")
        root.remove("journalHash")
        require(secure(stored, sha256(canonical(root)))) {
            "reminder_activation_legacy_journal_hash_invalid"
        }
        // sourceHash is taken over the raw text including journalHash, so it names the exact file
        // content rather than its fields.
        return ThreeEndReminderLegacyActivationSource(
            sourceHash = sha256(raw),
            transactionId = root.getString("transactionId"),
            stage = ThreeEndReminderActivationStage.valueOf(root.getString("stage")),
            bindingHash = root.getString("bindingHash"),
            infoRevision = root.getInt("infoRevision"),
            oldPackageSlot = root.nullableString("oldPackageSlot"),
            oldPackageHash = root.nullableString("oldPackageHash"),
            newPackageSlot = root.getString("newPackageSlot"),
            newPackageHash = root.getString("newPackageHash"),
            oldIndexSlot = root.nullableInt("oldIndexSlot"),
            oldIndexHash = root.nullableString("oldIndexHash"),
            newIndexSlot = root.getInt("newIndexSlot"),
            newIndexHash = root.getString("newIndexHash"),
        ).also {
            // Only the binding hash and revision are checked here; the slot fields are read but
            // not range-checked.
            require(HASH.matches(it.sourceHash) && HASH.matches(it.bindingHash) && it.infoRevision > 0)
        }
    }

    // Copies a legacy journal aside byte for byte, verifies the copy, then retires the original.
    fun preserveLegacySource(): ThreeEndReminderLegacyActivationSource? {
        val value = readLegacySource() ?: return null
        if (!legacySourceTarget.exists()) {
            // Raw bytes are copied rather than re-encoded, so the copy's sourceHash equals the
            // original's.
            val bytes = AtomicFile(target).openRead().use { it.readBytes() }
            AtomicFile(legacySourceTarget).run {
                legacySourceTarget.parentFile?.mkdirs()
                val stream = startWrite()
                try {
                    stream.write(bytes)
                    finishWrite(stream)
                } catch (error: Throwable) {
                    failWrite(stream)
                    throw error
                }
            }
            // The copy now exists, so this re-read comes from legacySourceTarget and confirms it
            // matches the original before anything is deleted.
            require(readLegacySource()?.sourceHash == value.sourceHash)
            // The original is removed only after the copy has been verified, so one readable
            // legacy file exists at every point.
            require(target.delete()) { "reminder_activation_legacy_journal_retire_failed" }
        }
        return value
    }

    fun clearLegacySource(sourceHash: String): Boolean {
        val value = readLegacySource() ?: return true
        // Returns false while the legacy file still sits at target, because only the preserved
        // copy is ever deleted here.
        return secure(value.sourceHash, sourceHash) &&
            legacySourceTarget.exists() && legacySourceTarget.delete()
    }

    /**
     * Deletes the preserved copy without checking its hash or format.
     */
    fun clearPreservedLegacySource(): Boolean =
        !legacySourceTarget.exists() || legacySourceTarget.delete()

    private fun requireValid(v: ThreeEndReminderActivationRecord) {
        // Any transactionId that UUID.fromString rejects, e.g. "abc", fails with a fixed message;
        // the parse error itself is dropped.
        runCatching { UUID.fromString(v.transactionId) }
            .onFailure { throw IllegalArgumentException("reminder_activation_transaction_invalid") }
        require(HASH.matches(v.bindingHash) && v.infoRevision > 0) { "reminder_activation_binding_invalid" }
        // Package slots are the letters "a" or "b", while index and ledger slots are the ints 0 or
        // 1.
        require(v.newPackageSlot in setOf("a", "b") && HASH.matches(v.newPackageHash))
        require(v.newIndexSlot in 0..1 && HASH.matches(v.newIndexHash))
        require(v.newLedgerSlot in 0..1 && HASH.matches(v.newLedgerHash))
        require(HASH.matches(v.newPackageDescriptorHash) &&
            HASH.matches(v.newIndexDescriptorHash) &&
            HASH.matches(v.newLedgerDescriptorHash)
        )
        // An old slot and its hash must be both present or both null, e.g. oldPackageSlot "a" with
        // a null hash is rejected.
        require((v.oldPackageSlot == null) == (v.oldPackageHash == null))
        require((v.oldIndexSlot == null) == (v.oldIndexHash == null))
        require((v.oldLedgerSlot == null) == (v.oldLedgerHash == null))
        // The !! relies on the pairing checks above, which mean a present slot always comes with a
        // present hash.
        v.oldPackageSlot?.let { require(it in setOf("a", "b") && HASH.matches(v.oldPackageHash!!)) }
        v.oldIndexSlot?.let { require(it in 0..1 && HASH.matches(v.oldIndexHash!!)) }
        v.oldLedgerSlot?.let { require(it in 0..1 && HASH.matches(v.oldLedgerHash!!)) }
    }

    /**
     * isNull is true for both a missing key and an explicit JSON null.
     */
    private fun JSONObject.nullableString(key: String): String? = if (isNull(key)) null else getString(key)
    private fun JSONObject.nullableInt(key: String): Int? = if (isNull(key)) null else getInt(key)

    // Stable serialization for hashing: keys sorted, no whitespace.
    private fun canonical(v: JSONObject): String = v.keys().asSequence().toList().sorted().joinToString(
        separator = ",",
        prefix = "{",
        postfix = "}",
    ) { key ->
        val rendered = when (val value = v.get(key)) {
            // Example: {"stage":"COMMITTED","infoRevision":3,"oldIndexSlot":null} renders as
            // {"infoRevision":3,"oldIndexSlot":null,"stage":"COMMITTED"}.
            JSONObject.NULL -> "null"
            is String -> JSONObject.quote(value)
            else -> value.toString()
        }
        "${JSONObject.quote(key)}:$rendered"
    }

    /**
     * Produces 64 lowercase hex characters, the exact form HASH accepts.
     */
    private fun sha256(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

    /**
     * Compares the UTF-8 bytes with MessageDigest.isEqual, whose running time does not depend on
     * where the first difference is; different lengths give false.
     */
    private fun secure(a: String, b: String): Boolean =
        MessageDigest.isEqual(a.toByteArray(Charsets.UTF_8), b.toByteArray(Charsets.UTF_8))

    private companion object {
        // Written into every new record; reading checks only that the key is present, not its
        // value.
        const val CONTRACT_VERSION = "three-reminder-activation-journal-v2"
        // Anchored at both ends, so uppercase hex or any other length fails.
        val HASH = Regex("^[0-9a-f]{64}$")
        // 21 keys: the 20 written by encode plus journalHash.
        val FIELDS = setOf(
            "contractVersion", "transactionId", "stage", "bindingHash", "infoRevision",
            "oldPackageSlot", "oldPackageHash", "newPackageSlot", "newPackageHash",
            "oldIndexSlot", "oldIndexHash", "newIndexSlot", "newIndexHash",
            "journalHash", "oldLedgerSlot", "oldLedgerHash", "newLedgerSlot",
            "newLedgerHash", "newPackageDescriptorHash", "newIndexDescriptorHash",
            "newLedgerDescriptorHash",
        )
        // The 14 keys of the older format, which lacks the 7 ledger and descriptor fields.
        val LEGACY_FIELDS = setOf(
            "contractVersion", "transactionId", "stage", "bindingHash", "infoRevision",
            "oldPackageSlot", "oldPackageHash", "newPackageSlot", "newPackageHash",
            "oldIndexSlot", "oldIndexHash", "newIndexSlot", "newIndexHash",
            "journalHash",
        )
    }
}
