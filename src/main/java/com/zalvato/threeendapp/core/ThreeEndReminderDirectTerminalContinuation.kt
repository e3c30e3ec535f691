/*
 * Keeps at most one reminder record on disk as JSON, with a SHA-256 hex digest of the other fields
 * stored beside them and checked on every read. begin creates the record once and afterwards only
 * accepts the same key and suppressed flag, markLedgerTerminal sets ledgerTerminal to true, and
 * clear deletes the file once that flag is set. Every change goes through write, which replaces
 * the file atomically, and is then read back so callers get what disk holds.
 */
package com.zalvato.threeendapp.core

import android.content.Context
import android.util.AtomicFile
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.security.MessageDigest
import org.json.JSONObject

/** Persists a hash-checked direct terminal record and whether its ledger has reached terminal. */
class ThreeEndReminderDirectTerminalContinuation(context: Context) {
    private val target = File(
        context.applicationContext.filesDir,
        "three_end/reminder_direct_terminal_v1.json",
    )

    data class Record(
        val key: ThreeEndReminderEventIndex.BucketKey,
        val suppressed: Boolean,
        val ledgerTerminal: Boolean,
    )

    /**
     * A repeat call with the same key and flag returns the stored record unchanged, even if
     * ledgerTerminal is already true; a different key or flag throws with the conflict message.
     */
    fun begin(key: ThreeEndReminderEventIndex.BucketKey, suppressed: Boolean): Record =
        read()?.also {
            require(
                it.key == key && it.suppressed == suppressed,
            ) { "reminder_direct_terminal_conflict" }
        } ?: Record(key, suppressed = suppressed, ledgerTerminal = false).also(::write).let { requireNotNull(read()) }

    fun markLedgerTerminal(record: Record): Record {
        val current = requireNotNull(read())
        require(current.key == record.key && current.suppressed == record.suppressed)
        // Writes only when the flag is still false, so repeat calls leave the file untouched; with
        // no stored record, requireNotNull throws first.
        if (!current.ledgerTerminal) write(current.copy(ledgerTerminal = true))
        return requireNotNull(read())
    }

    fun read(): Record? {
        if (!target.exists()) return null
        val text = AtomicFile(target).openRead().bufferedReader(Charsets.UTF_8).use { it.readText() }
        val stored = JSONObject(text)
        val declared = stored.getString("stateHash")
        // The copy lets stateHash be removed without altering stored; the digest matches only if
        // this re-serialised text equals the text write hashed.
        val unsigned = JSONObject(stored.toString()).apply { remove("stateHash") }.toString()
        require(
            MessageDigest.isEqual(declared.toByteArray(), sha256(unsigned).toByteArray()),
        ) {
            "reminder_direct_terminal_hash_invalid"
        }
        return Record(
            key = ThreeEndReminderEventIndex.BucketKey(
                authorityOrigin = stored.getString("authorityOrigin"),
                userId = stored.getString("userId"),
                applicationId = stored.getString("applicationId"),
                informationNumber = stored.getString("informationNumber"),
                infoRevision = stored.getInt("infoRevision"),
                infoHash = stored.getString("infoHash"),
                bindingHash = stored.getString("bindingHash"),
                indexHash = stored.getString("indexHash"),
                cursor = stored.getInt("cursor"),
                dueEpochMillis = stored.getLong("dueEpochMillis"),
            ),
            suppressed = stored.getBoolean("suppressed"),
            ledgerTerminal = stored.getBoolean("ledgerTerminal"),
        )
    }

    fun clear(record: Record): Boolean {
        val current = read() ?: return true
        // A missing file counts as already cleared, but an existing record must equal the caller's
        // exactly and be ledger-terminal.
        require(current == record && current.ledgerTerminal)
        // Returns true when the file was deleted or was already gone.
        return target.delete() || !target.exists()
    }

    private fun write(record: Record) {
        target.parentFile?.mkdirs()
        val key = record.key
        val unsigned = JSONObject()
            .put("authorityOrigin", key.authorityOrigin).put("userId", key.userId)
            .put("applicationId", key.applicationId).put("informationNumber", key.informationNumber)
            .put("infoRevision", key.infoRevision).put("infoHash", key.infoHash)
            .put("bindingHash", key.bindingHash).put("indexHash", key.indexHash)
            .put("cursor", key.cursor).put("dueEpochMillis", key.dueEpochMillis)
            .put("suppressed", record.suppressed).put("ledgerTerminal", record.ledgerTerminal)
        // unsigned.toString() is evaluated before put adds stateHash, so the digest covers every
        // field except itself.
        val stored = unsigned.put("stateHash", sha256(unsigned.toString()))
        val atomicFile = AtomicFile(target)
        val output = atomicFile.startWrite()
        try {
            output.write(stored.toString().toByteArray(Charsets.UTF_8))
            // Syncing before finishWrite puts the bytes on disk before the replace; any error
            // discards the temporary file through failWrite and is rethrown.
            output.fd.sync()
            atomicFile.finishWrite(output)
        } catch (error: Throwable) {
            atomicFile.failWrite(output)
            throw error
        }
    }
    /**
     * Each byte becomes two lowercase hex digits, so a byte of -1 gives "ff" and the digest is 64
     * characters.
     */
    private fun sha256(value: String) =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
