/*
 * Keeps a signed location true-solar package on disk in two alternating slots, "a" and "b", with a
 * pointer, an activation journal and a highest-seen watermark, so that an interrupted activation
 * can be finished or undone. activateCandidate verifies the candidate, writes it and an
 * uncommitted state into the inactive slot, raises the watermark, writes the journal, flips the
 * pointer, marks the slot committed and deletes the journal. Reads go through active(), which
 * first runs recover() and, if the pointer fails verification, rebuilds it from committed slot
 * states. Pointer, journal and slot-state records carry a SHA-256 stateHash and a trusted anchor
 * (server time, elapsed realtime, boot count), which restoreClock uses to work out the current
 * time.
 */
package com.zalvato.threeendapp.core

import android.content.Context
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import org.json.JSONObject

/**
 * The clock, boot-count and checkpoint functions are constructor parameters; checkpoint receives a
 * label before each durable step, and the default boot count reads the global BOOT_COUNT setting
 * with 0 as fallback.
 */
class ThreeEndLocationTrueSolarStore(
    context: Context,
    private val trust: ThreeEndLocationTrueSolarTrustSet =
        ThreeEndLocationTrueSolarTrustResource(context),
    private val checkpoint: (String) -> Unit = {},
    private val elapsedNow: () -> Long = { android.os.SystemClock.elapsedRealtime() },
    private val wallNow: () -> Instant = { Instant.now() },
    private val bootCount: () -> Long = {
        android.provider.Settings.Global.getInt(
            context.contentResolver,
            android.provider.Settings.Global.BOOT_COUNT,
            0
        ).toLong()
    },
) {
    private val app = context.applicationContext
    // Every file lives under this directory, and each one is read through readLimited, so none may
    // exceed 4096 bytes.
    private val root = File(app.filesDir, "three_end/location_true_solar_v1")
    private val pointer = File(root, "active_pointer.json")
    private val journal = File(root, "activation_journal.json")
    // Records the generation, packageId and contentHash of the highest package written, and
    // carries no stateHash.
    private val watermark = File(root, "highest_seen.json")

    // refreshDue becomes true once the restored time reaches issuedAt plus REFRESH_AFTER.
    data class Snapshot(val value: ThreeEndLocationTrueSolarPackage, val refreshDue: Boolean)

    // Writes the candidate into the inactive slot, journals the switch, then flips the pointer.
    fun activateCandidate(
        canonicalBytes: ByteArray,
        expectedUserId: String,
        expectedApplicationId: String,
        receivedServerTime: Instant,
        expectedGeneration: Long? = null
    ): ThreeEndLocationTrueSolarPackage {
        // Recover first, so that a journaled activation is finished before the target slot is
        // chosen; otherwise the new candidate could be written into the slot the journal still
        // names.
        recover(expectedUserId, expectedApplicationId)
        val candidate = ThreeEndLocationTrueSolarContract.parseAndVerify(
            canonicalBytes,
            expectedUserId,
            expectedApplicationId,
            trust
        )
        // A null expectedGeneration skips this check.
        expectedGeneration?.let { require(candidate.generation == it) }
        // The accepted range is half-open: with issuedAt 10:00 and expiresAt 12:00, a server time
        // of 10:00 passes and 12:00 fails.
        require(
            !receivedServerTime.isBefore(candidate.issuedAt) &&
                receivedServerTime.isBefore(candidate.expiresAt)
        ) { "location_true_solar_server_time_outside_package" }
        // A lower generation than the watermark is rejected. An equal generation passes only when
        // packageId and contentHash both match, so the same package can be activated again.
        readJson(watermark)?.let { highest ->
            val generation = highest.getLong("generation")
            require(candidate.generation >= generation) { "location_true_solar_generation_rollback" }
            if (candidate.generation == generation &&
                (highest.getString("packageId") != candidate.raw.getString("packageId") ||
                    highest.getString("contentHash") != candidate.contentHash)
            ) {
                throw IllegalArgumentException("location_true_solar_same_generation_conflict")
            }
        }
        // The current snapshot is compared only when active() returns one; an expired or
        // unrestorable one yields null and skips the check.
        active(expectedUserId, expectedApplicationId)?.let { current ->
            require(candidate.generation >= current.value.generation)
        }
        // With pointer slot "a" the target is "b"; with "b", a missing file or a missing key
        // (optString gives "") the target is "a".
        val active = readJson(pointer)?.optString("slot")
        val target = if (active == "a") "b" else "a"
        // Pairs the received server time with the elapsed realtime and boot count read now, which
        // later restores count forward from.
        val anchor = TrustedAnchor(receivedServerTime, elapsedNow(), bootCount())
        checkpoint("location.before_candidate")
        // The slot state is first written with committed false, so recoverPointerFromSlots ignores
        // this slot if the process stops here.
        writeBytes(slot(target), canonicalBytes)
        writeJson(slotState(target), activationRecord(target, candidate, anchor, false))
        // The bytes are read back from disk and verified again, so the watermark and pointer
        // describe what was actually persisted.
        val verified = verifySlot(target, expectedUserId, expectedApplicationId)
        verified.contentHash.also { require(it == candidate.contentHash) }
        // The watermark rises before the journal and pointer, so after a crash here
        // recoverPointerFromSlots rejects any slot whose generation is below it.
        writeWatermark(verified)
        checkpoint("location.before_journal")
        // The journal holds the slot name, hash and anchor that recover() needs to finish the
        // switch.
        writeJson(journal, activationRecord(target, verified, anchor, committed = false))
        checkpoint("location.before_pointer")
        // Writing the pointer with committed true is the switch itself. Marking the slot state
        // committed afterwards lets the pointer be rebuilt from slots later.
        writePointer(target, verified, anchor)
        writeJson(slotState(target), activationRecord(target, verified, anchor, committed = true))
        checkpoint("location.before_journal_clear")
        // The journal is removed only after pointer and slot state are durable; after that the
        // in-memory clock is anchored and the runtime basis is marked.
        AtomicFile(journal).delete()
        ThreeEndLocationTrueSolarClock.anchorAt(receivedServerTime, anchor.elapsedRealtime)
        ThreeEndRuntimeLocationBasisStore(app).markSignedActive()
        return verified
    }

    // Completes an activation interrupted after the journal was written.
    fun recover(expectedUserId: String, expectedApplicationId: String) {
        // A missing or unreadable journal means there is nothing to finish, and an unreadable one
        // is left where it is.
        val record = runCatching { readJson(journal) }.getOrNull() ?: return
        val slotName = record.getString("slot")
        val contentHash = record.getString("contentHash")
        // The journal's own hash, the slot's package verification, and the content hash and
        // generation must all match; any failure returns without touching the journal.
        val valid = runCatching {
            require(record.getString("stateHash") == stateHash(record)) {
                "location_true_solar_journal_corrupt"
            }
            val verified = verifySlot(slotName, expectedUserId, expectedApplicationId)
            require(
                verified.contentHash == contentHash &&
                    verified.generation == record.getLong("generation")
            )
            verified
        }.getOrNull() ?: return
        // A null restore clears the in-memory clock inside restoreClock.
        val restored = restoreClock(record) ?: return
        // A package outside its signed window at the restored time is not committed, and the
        // journal stays.
        if (!ThreeEndLocationTrueSolarTrustedAnchorPolicy.withinSignedWindow(
                restored.now,
                valid.effectiveAt,
                valid.expiresAt
            )
        ) {
            return
        }
        checkpoint("location.recover.before_pointer")
        // Repeats the final steps of activateCandidate with the restored anchor, which differs
        // from the journal's anchor after a reboot. The watermark is written again with the same
        // package values.
        writePointer(slotName, valid, restored.anchor)
        writeJson(slotState(slotName), activationRecord(slotName, valid, restored.anchor, true))
        writeWatermark(valid)
        checkpoint("location.recover.before_journal_clear")
        AtomicFile(journal).delete()
        ThreeEndLocationTrueSolarClock.anchorAt(
            restored.anchor.serverTime,
            restored.anchor.elapsedRealtime
        )
        ThreeEndRuntimeLocationBasisStore(app).markSignedActive()
    }

    // Returns null when no verified pointer or slot exists, when the clock cannot be restored, or
    // when the package is outside its signed window.
    fun active(expectedUserId: String, expectedApplicationId: String): Snapshot? {
        recover(expectedUserId, expectedApplicationId)
        return readActiveWithoutRecover(expectedUserId, expectedApplicationId)
    }

    private fun readActiveWithoutRecover(
        expectedUserId: String,
        expectedApplicationId: String
    ): Snapshot? {
        // If the pointer fails verification, it is rebuilt from committed slots and verified
        // again. Conflicts or a slot below the watermark make recoverPointerFromSlots throw, and
        // that exception reaches the caller.
        val (pointerJson, value) = verifiedPointer(expectedUserId, expectedApplicationId) ?: run {
            if (recoverPointerFromSlots(expectedUserId, expectedApplicationId) == null) return null
            verifiedPointer(expectedUserId, expectedApplicationId) ?: return null
        }
        val restored = restoreClock(pointerJson) ?: return null
        val now = restored.now
        if (!ThreeEndLocationTrueSolarTrustedAnchorPolicy.withinSignedWindow(
                now,
                value.effectiveAt,
                value.expiresAt
            )
        ) return null
        // After a reboot the new anchor is saved to the pointer and slot state, so later reads
        // measure from this boot's elapsed realtime.
        if (restored.reanchoredAfterBoot) {
            val slotName = pointerJson.getString("slot")
            writePointer(slotName, value, restored.anchor)
            writeJson(slotState(slotName), activationRecord(slotName, value, restored.anchor, true))
        }
        ThreeEndLocationTrueSolarClock.anchorAt(
            restored.anchor.serverTime,
            restored.anchor.elapsedRealtime
        )
        ThreeEndRuntimeLocationBasisStore(app).markSignedActive()
        // With issuedAt 10:00 and a REFRESH_AFTER of six hours, refreshDue is false at 15:59 and
        // true from 16:00.
        return Snapshot(
            value,
            !now.isBefore(
                value.issuedAt.plus(ThreeEndLocationTrueSolarContract.REFRESH_AFTER)
            )
        )
    }

    // Any exception, including a missing file, a bad hash, an uncommitted pointer or a failed slot
    // verification, turns into null.
    private fun verifiedPointer(
        expectedUserId: String,
        expectedApplicationId: String
    ): Pair<JSONObject, ThreeEndLocationTrueSolarPackage>? =
        runCatching {
            val pointerJson = requireNotNull(readJson(pointer))
            require(pointerJson.getString("stateHash") == stateHash(pointerJson)) {
                "location_true_solar_pointer_corrupt"
            }
            require(pointerJson.getBoolean("committed")) { "location_true_solar_pointer_uncommitted" }
            val slotName = pointerJson.getString("slot")
            val value = verifySlot(slotName, expectedUserId, expectedApplicationId)
            require(
                pointerJson.getLong("generation") == value.generation &&
                    pointerJson.getString("contentHash") == value.contentHash
            ) { "location_true_solar_pointer_slot_mismatch" }
            pointerJson to value
        }.getOrNull()

    // The slot's applicationId is read from the raw slot JSON before any verification and then
    // passed to active(), which verifies against it. Errors reading or parsing the slot propagate.
    fun activeForUser(expectedUserId: String): Snapshot? {
        // Without a readable pointer, the journal's slot or a committed slot state names the slot.
        val active = runCatching { readJson(pointer)?.getString("slot") }.getOrNull()
            ?: runCatching { readJson(journal)?.getString("slot") }.getOrNull()
            ?: listOf("a", "b").firstOrNull { name ->
                runCatching { readJson(slotState(name))?.getBoolean("committed") }.getOrNull() == true
            }
            ?: return null
        val rawSlot = JSONObject(String(readLimited(slot(active)), Charsets.UTF_8))
        val applicationId = rawSlot.optString("applicationId").also { require(it.isNotBlank()) }
        return active(expectedUserId, applicationId)
    }

    // Reads the pointer without checking its hash; a missing generation or a value of 0 or below
    // gives null.
    fun generation(): Long? =
        readJson(pointer)?.optLong("generation")?.takeIf { it > 0L }

    // Also deletes the watermark, so after this any generation can be activated.
    fun clearAll() {
        AtomicFile(journal).delete()
        AtomicFile(pointer).delete()
        AtomicFile(watermark).delete()
        listOf("a", "b").forEach { AtomicFile(slot(it)).delete(); AtomicFile(slotState(it)).delete() }
        ThreeEndLocationTrueSolarClock.clear()
    }

    // Reads at most 4096 bytes of the slot and verifies them against the user, application id and
    // trust set.
    private fun verifySlot(name: String, user: String, appId: String) =
        ThreeEndLocationTrueSolarContract.parseAndVerify(readLimited(slot(name)), user, appId, trust)

    // stateHash is computed over the fields already present and then added, so it never covers
    // itself.
    private fun activationRecord(
        name: String,
        value: ThreeEndLocationTrueSolarPackage,
        anchor: TrustedAnchor,
        committed: Boolean
    ) = JSONObject()
        .put("slot", name)
        .put("generation", value.generation)
        .put("contentHash", value.contentHash)
        .put("trustedServerTime", anchor.serverTime.toString())
        .put("anchorElapsedRealtime", anchor.elapsedRealtime)
        .put("bootCount", anchor.bootCount)
        .put("committed", committed)
        .also { it.put("stateHash", stateHash(it)) }

    private fun writePointer(
        name: String,
        value: ThreeEndLocationTrueSolarPackage,
        anchor: TrustedAnchor
    ) {
        writeJson(pointer, activationRecord(name, value, anchor, committed = true))
    }

    private fun writeWatermark(value: ThreeEndLocationTrueSolarPackage) {
        writeJson(
            watermark,
            JSONObject()
                .put("generation", value.generation)
                .put("packageId", value.raw.getString("packageId"))
                .put("contentHash", value.contentHash)
        )
    }

    // Rebuilds the pointer from the highest committed, verified slot.
    private fun recoverPointerFromSlots(user: String, appId: String): JSONObject? {
        // A slot counts only if its package verifies and its state record has a valid hash, is
        // committed, and names the same slot, generation and content hash.
        val committed = listOf("a", "b").mapNotNull { name ->
            runCatching {
                val value = verifySlot(name, user, appId)
                val state = requireNotNull(readJson(slotState(name)))
                require(state.getString("stateHash") == stateHash(state))
                require(state.getBoolean("committed") && state.getString("slot") == name)
                require(state.getLong("generation") == value.generation)
                require(state.getString("contentHash") == value.contentHash)
                Triple(name, value, state)
            }.getOrNull()
        }
        if (committed.isEmpty()) return null
        // The highest generation wins: slot a at 5 and slot b at 7 selects b. If both are at 7,
        // they must share packageId and contentHash, or the call throws.
        val generation = committed.maxOf { it.second.generation }
        val matches = committed.filter { it.second.generation == generation }
        if (
            matches.map { it.second.raw.getString("packageId") to it.second.contentHash }
                .distinct().size != 1
        ) throw IllegalArgumentException("location_true_solar_same_generation_slot_conflict")
        val selected = matches.first()
        // A watermark at 8 with the best slot at 7 throws instead of writing a pointer.
        readJson(watermark)?.let {
            if (generation < it.getLong("generation")) {
                throw IllegalArgumentException("location_true_solar_slot_below_watermark")
            }
        }
        // The pointer is a copy of the selected slot state, so its stateHash and committed flag
        // are already valid.
        return JSONObject(selected.third.toString()).also { writeJson(pointer, it) }
    }

    // SHA-256 over the record's fields joined by NUL, as lowercase hex.
    private fun stateHash(record: JSONObject): String =
        MessageDigest.getInstance("SHA-256").digest(
            listOf(
                "location_true_solar_state_v2",
                record.getString("slot"),
                record.getLong("generation").toString(),
                record.getString("contentHash"),
                record.getString("trustedServerTime"),
                record.getLong("anchorElapsedRealtime").toString(),
                record.getLong("bootCount").toString(),
                record.getBoolean("committed").toString()
            ).joinToString("\u0000").toByteArray(Charsets.UTF_8)
        ).joinToString("") { "%02x".format(it.toInt() and 0xff) }

    // Instant.parse throws on a malformed trustedServerTime.
    private fun anchorFrom(record: JSONObject) = TrustedAnchor(
        Instant.parse(record.getString("trustedServerTime")),
        record.getLong("anchorElapsedRealtime"),
        record.getLong("bootCount")
    )

    // Captures a server time together with the elapsed realtime and boot count at the same moment.
    private data class TrustedAnchor(
        val serverTime: Instant,
        val elapsedRealtime: Long,
        val bootCount: Long,
    )

    // The anchor a later record should keep, with a flag telling the caller to persist it.
    private data class ClockRestore(
        val now: Instant,
        val anchor: TrustedAnchor,
        val reanchoredAfterBoot: Boolean,
    )

    // The policy receives the stored anchor, the current elapsed realtime and boot count, and wall
    // time, and returns null when it cannot produce a time.
    private fun restoreClock(record: JSONObject): ClockRestore? {
        val original = anchorFrom(record)
        val currentBoot = bootCount()
        val currentElapsed = elapsedNow()
        val now = ThreeEndLocationTrueSolarTrustedAnchorPolicy.restoredServerTime(
            original.serverTime,
            original.elapsedRealtime,
            currentElapsed,
            original.bootCount,
            currentBoot,
            wallNow()
        ) ?: run {
            ThreeEndLocationTrueSolarClock.clear()
            return null
        }
        // After a reboot the elapsed-realtime anchor is no longer valid, so anchor anew.
        val reanchored = currentBoot != original.bootCount
        return ClockRestore(
            now = now,
            anchor = if (reanchored) {
                // The new anchor takes the restored time as server time with the current elapsed
                // realtime, so later restores count from this boot.
                TrustedAnchor(now, currentElapsed, currentBoot)
            } else {
                original
            },
            reanchoredAfterBoot = reanchored,
        )
    }

    // Names other than "a" and "b" throw IllegalArgumentException, which the runCatching blocks
    // around slot access turn into null.
    private fun slot(name: String) =
        File(root, "slot_${name.also { require(it == "a" || it == "b") }}.json")
    private fun slotState(name: String) =
        File(root, "slot_${name.also { require(it == "a" || it == "b") }}_state.json")
    // Reads at most 4097 bytes and rejects files larger than 4096 bytes.
    private fun readLimited(file: File): ByteArray {
        // The loop stops at 4097 bytes or end of file. For a 5000-byte file, four reads of 1024
        // reach 4096, the next read is capped at 1 byte, and the size check then fails.
        val data = AtomicFile(file).openRead().use { input ->
            val output = ByteArrayOutputStream(4096)
            val buffer = ByteArray(1024)
            while (output.size() <= 4096) {
                val n = input.read(buffer, 0, minOf(buffer.size, 4097 - output.size()))
                if (n < 0) break
                output.write(buffer, 0, n)
            }
            output.toByteArray()
        }
        require(data.size <= 4096)
        return data
    }
    // A missing file gives null, while malformed JSON or an oversized file throws.
    private fun readJson(file: File) = if (!file.exists()) null else JSONObject(String(readLimited(file), Charsets.UTF_8))
    private fun writeJson(file: File, value: JSONObject) = writeBytes(file, value.toString().toByteArray(Charsets.UTF_8))
    // The stream is synced before finishWrite replaces the file. On any error failWrite discards
    // the partial write and the error is rethrown.
    private fun writeBytes(file: File, bytes: ByteArray) {
        file.parentFile?.mkdirs()
        val atomic = AtomicFile(file)
        val stream = atomic.startWrite()
        try {
            stream.write(bytes)
            stream.fd.sync()
            atomic.finishWrite(stream)
        } catch (error: Throwable) {
            atomic.failWrite(stream)
            throw error
        }
    }
}
