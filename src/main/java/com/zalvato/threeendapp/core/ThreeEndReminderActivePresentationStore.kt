/*
 * Persists each active reminder presentation as a hashed JSON file under the app's files
 * directory, and tears it down through journaled steps that can resume after a crash. create binds
 * a batch of same-bucket stop requests to the committed pair seal and writes the file. read and
 * the listing methods reload a file only when its stored hash, its recomputed hash and the
 * caller's expected hash all agree. terminalize moves one presentation through CAPTURED,
 * SURFACES_STOPPED, LEDGER_TERMINAL and AUTHORITY_RELEASED, recording each finished step in a
 * marker file, and completeTerminalContinuation removes that marker. revokeAll handles every
 * active presentation at once through a single revocation file with its own stages, and both
 * journals keep the full active file text so a presentation can be rebuilt after its file is
 * deleted.
 */
package com.zalvato.threeendapp.core

import android.content.Context
import android.util.AtomicFile
import android.util.Log
import com.zalvato.threeendapp.ui.reminder.ThreeEndReminderAlertSurfaceRegistry
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The surface port defaults to the Android implementation on the application context. Passing
 * another port changes what the stopService, cancelNotification and closeActivity calls reach
 * during terminalization and revocation.
 */
class ThreeEndReminderActivePresentationStore(
    context: Context,
    private val surfaces: ThreeEndReminderSurfacePort =
        ThreeEndReminderAndroidSurfacePort(context.applicationContext),
) {
    private val appContext = context.applicationContext
    /**
     * Holds active files named by id with a .json suffix, terminal markers with the terminal_
     * prefix, and the single revocation file. activeFiles tells these apart by file name alone.
     */
    private val root = File(appContext.filesDir, "three_end/reminder_presentations_v2")
    private companion object {
        // create refuses a new presentation once this many active files exist on disk.
        const val MAX_ACTIVE_PRESENTATIONS = 16
        // writeRevocation keeps only this many entries, taken from the end of the list it is
        // given.
        const val MAX_REVOKED_TOMBSTONES = 64
        // Stored in place of processGeneration when a file has no such key. Because the current
        // generation is a random UUID, such presentations never count as created by the current
        // process.
        const val LEGACY_PROCESS_GENERATION = "legacy-process"
        const val TERMINAL_PREFIX = "terminal_"
        const val REVOKED_FILE = "revoked_presentations_v1.json"
        // Gets a new random value each time the class is loaded in a process. A presentation
        // written before a process restart therefore carries a different generation than the
        // current one.
        val PROCESS_GENERATION = UUID.randomUUID().toString()
        // Matches 64 lowercase hex characters, which is the form that hash produces.
        val HASH = Regex("^[0-9a-f]{64}$")
        // Checks only the length and the character set, not where the dashes sit.
        val UUID_PATTERN = Regex("^[0-9a-fA-F-]{36}$")
        // Used when a stored presentation has no plan object: notification only, with no sound,
        // vibration or screen wake.
        val LEGACY_PLAN = ThreeEndReminderPresentationPlan(
            sound = false,
            vibration = false,
            notification = true,
            screenWake = false,
        )
    }
    /**
     * Returned by terminalize. entries holds what the ledger settled on this call, which can be
     * fewer than the members when the settle policy accepts them as already settled.
     */
    data class TerminalizationResult(
        val presentation: ThreeEndReminderActivePresentation,
        val outcome: TerminalOutcome,
        val entries: List<ThreeEndEstablishedReminderLedger.Entry>,
    )

    enum class TerminalOutcome { ACKNOWLEDGED, DELIVERED, UNAVAILABLE }

    /**
     * Writes a new active presentation and returns it. It throws IllegalArgumentException on empty
     * requests, mixed buckets, a missing or mismatched pair seal, or full capacity.
     */
    fun create(
        requests: List<ThreeEndReminderStopRequest>,
        plan: ThreeEndReminderPresentationPlan,
    ): ThreeEndReminderActivePresentation {
        require(requests.isNotEmpty()) { "reminder_presentation_empty" }
        val bucket = requests.first().bucketKey
        // Every request must share the first request's bucket key, so the seal comparison below
        // covers all of them.
        require(requests.all { it.bucketKey == bucket }) { "reminder_presentation_bucket_mismatch" }
        // Without a committed pair seal no presentation can be created. Each of the eight compared
        // fields must equal the bucket's field.
        val pair = ThreeEndReminderCommittedPairSeal(appContext).read()
            ?: throw IllegalArgumentException("reminder_presentation_pair_seal_missing")
        // The committed pair seal must describe the same bucket as the requests.
        require(
            pair.bindingHash == bucket.bindingHash &&
                pair.indexHash == bucket.indexHash &&
                pair.infoRevision == bucket.infoRevision &&
                pair.origin == bucket.authorityOrigin &&
                pair.userId == bucket.userId &&
                pair.applicationId == bucket.applicationId &&
                pair.informationNumber == bucket.informationNumber &&
                pair.infoHash == bucket.infoHash,
        ) { "reminder_presentation_pair_seal_mismatch" }
        // Copies the seal's transaction, slots and hashes as they are at creation. The retains
        // methods later search these slot values.
        val requestAuthority = ThreeEndReminderActivePresentation.Authority(
            transactionId = pair.transactionId,
            packageSlot = pair.packageSlot,
            packageHash = pair.packageHash,
            indexSlot = pair.indexSlot,
            indexHash = pair.indexHash,
            ledgerSlot = pair.ledgerSlot,
            ledgerHash = pair.ledgerHash,
            bindingHash = pair.bindingHash,
            infoRevision = pair.infoRevision,
        )
        val capabilityRequiredNow = plan.screenWake
        val presentationId = UUID.randomUUID().toString()
        // Capacity is counted from the files on disk, which includes presentations left by earlier
        // processes. With 16 active files present, the next create throws before anything is
        // written.
        require(activeFiles().size < MAX_ACTIVE_PRESENTATIONS) {
            "reminder_presentation_capacity_exhausted"
        }
        val value = JSONObject()
            .put("presentationId", presentationId)
            .put("members", JSONArray().also { array ->
                requests.forEach { array.put(encodeRequest(it)) }
            })
            .put("authority", encodeAuthority(requestAuthority))
            .put("plan", encodePlan(plan))
            .put("processGeneration", PROCESS_GENERATION)
            .put(
                "screenWakeCapability",
                if (capabilityRequiredNow) {
                    // The capability is asked for only when the plan wants screen wake; otherwise
                    // the literal NOT_REQUESTED is stored.
                    ThreeEndReminderNotification.screenWakeCapability(appContext).name
                } else {
                    "NOT_REQUESTED"
                },
            )
        // The hash covers the JSON text before presentationHash is added. read and decodeSnapshot
        // rebuild that text by reparsing and removing the key, so verification holds only while
        // reserializing gives back the same text.
        val presentationHash = hash(value.toString())
        value.put("presentationHash", presentationHash)
        // target checks the id pattern, which a random UUID string always satisfies.
        write(presentationId, value.toString())
        return ThreeEndReminderActivePresentation(
            presentationId,
            presentationHash,
            requests,
            requestAuthority,
            plan,
            PROCESS_GENERATION,
            value.getString("screenWakeCapability"),
        )
    }

    /**
     * Returns null instead of throwing on any failure, because everything runs inside runCatching.
     * Failures include a missing file, a bad id, bad JSON, a hash mismatch, failed authority
     * checks and decoding errors.
     */
    fun read(id: String, expectedHash: String): ThreeEndReminderActivePresentation? {
        return runCatching {
            val encoded = AtomicFile(target(id)).openRead().bufferedReader().use { it.readText() }
            val tree = JSONObject(encoded)
            val stored = tree.getString("presentationHash")
            val calculated = JSONObject(tree.toString()).apply { remove("presentationHash") }
            // The id inside the file must equal the requested id, and the stored hash must equal
            // both the recomputed hash and the caller's expected hash. A caller holding any other
            // hash gets null.
            require(id == tree.getString("presentationId") &&
                secure(stored, hash(calculated.toString())) &&
                secure(stored, expectedHash)) { "reminder_presentation_hash_invalid" }
            val array = tree.getJSONArray("members")
            val requests = List(array.length()) { decodeRequest(array.getJSONObject(it)) }
            val authority = decodeAuthority(tree.getJSONObject("authority"))
            // Rejects an empty member list, and any member whose binding hash, index hash or info
            // revision differs from the stored authority.
            require(
                requests.isNotEmpty() && requests.all {
                    it.bucketKey.bindingHash == authority.bindingHash &&
                        it.bucketKey.indexHash == authority.indexHash &&
                        it.bucketKey.infoRevision == authority.infoRevision
                },
            ) { "reminder_presentation_authority_mismatch" }
            // Older files without plan, processGeneration or screenWakeCapability fall back to
            // LEGACY_PLAN, legacy-process and LEGACY_UNKNOWN.
            ThreeEndReminderActivePresentation(
                id,
                stored,
                requests,
                authority,
                tree.optJSONObject("plan")?.let(::decodePlan) ?: LEGACY_PLAN,
                tree.optString("processGeneration", LEGACY_PROCESS_GENERATION),
                tree.optString("screenWakeCapability", "LEGACY_UNKNOWN"),
            )
        }.getOrNull()
    }

    /**
     * Deletes only when the file parses and its own presentationId equals id; unlike read, it
     * checks no hash. Returns false for a missing or unparsable file, an id failing the pattern,
     * or a failed delete.
     */
    fun clear(id: String): Boolean {
        val inner = runCatching {
            val encoded = AtomicFile(target(id)).openRead().bufferedReader().use { it.readText() }
            JSONObject(encoded).getString("presentationId")
        }.getOrNull()
        return inner == id && target(id).delete()
    }

    /**
     * Throws on the first active file that fails read instead of skipping it, so one damaged file
     * makes every retains call throw.
     */
    fun retainedAuthorities(): List<ThreeEndReminderActivePresentation.Authority> {
        return activeFiles().map { file ->
            val encoded = AtomicFile(file).openRead().bufferedReader().use { it.readText() }
            val tree = JSONObject(encoded)
            // Passes the file's own stored hash as the expected hash, so this checks only that the
            // file is consistent with itself.
            read(tree.getString("presentationId"), tree.getString("presentationHash"))
                ?.authority ?: throw IllegalArgumentException("reminder_presentation_corrupt")
        }
    }

    /**
     * Loads every active file and throws if any fails verification. It keeps only presentations
     * whose members all have a bucket key equal to key; a two-member presentation where only one
     * member matches is left out.
     */
    fun activeForBucket(
        key: ThreeEndReminderEventIndex.BucketKey,
    ): List<ThreeEndReminderActivePresentation> = activeFiles().map { file ->
        val tree = JSONObject(AtomicFile(file).openRead().bufferedReader().use { it.readText() })
        read(
            tree.getString("presentationId"),
            tree.getString("presentationHash"),
        ) ?: throw IllegalArgumentException("reminder_presentation_corrupt")
    }.filter { presentation ->
        presentation.requests.isNotEmpty() && presentation.requests.all { it.bucketKey == key }
    }

    /**
     * Each of these three methods rereads and verifies all active files on every call.
     */
    fun retainsPackageSlot(slot: String): Boolean =
        retainedAuthorities().any { it.packageSlot == slot }

    fun retainsIndexSlot(slot: Int): Boolean =
        retainedAuthorities().any { it.indexSlot == slot }

    fun retainsLedgerSlot(slot: Int): Boolean =
        retainedAuthorities().any { it.ledgerSlot == slot }

    /**
     * Finishes any pending revocation first, then requires no active files and no terminal
     * markers. A marker still sitting at AUTHORITY_RELEASED before completeTerminalContinuation
     * also makes this throw.
     */
    fun requireCleanupAuthorityReleased() {
        if (File(root, REVOKED_FILE).exists()) resumeRevocation()
        require(
            activeFiles().isEmpty() &&
                root.listFiles { file ->
                    file.isFile && file.name.startsWith(TERMINAL_PREFIX)
                }.orEmpty().isEmpty(),
        ) { "reminder_presentation_cleanup_authority_not_released" }
    }

    /**
     * Can be called again with the same presentation and outcome after a crash: it reads the
     * existing marker and continues from its recorded state.
     */
    fun terminalize(
        presentation: ThreeEndReminderActivePresentation,
        outcome: TerminalOutcome,
    ): TerminalizationResult {
        val markerFile = terminalMarker(presentation.presentationId)
        // On the first call the marker is built from the active file text, which must still exist.
        // Later calls use the marker's snapshot, so they still work after the active file is
        // deleted.
        var marker = if (markerFile.exists()) {
            readTerminalMarker(markerFile)
        } else {
            val snapshot =
                AtomicFile(target(presentation.presentationId)).openRead().bufferedReader()
                    .use { it.readText() }
            writeTerminalMarker(markerFile, "CAPTURED", outcome, snapshot)
            readTerminalMarker(markerFile)
        }
        // While a marker exists, a call with another outcome or a different presentation hash
        // throws.
        require(
            marker.outcome == outcome &&
                marker.presentation.presentationHash == presentation.presentationHash,
        ) { "reminder_presentation_terminal_transaction_conflict" }
        // Surfaces stop before any settlement, and the ledger settles before
        // the active presentation is released.
        if (marker.state == "CAPTURED") {
            // Stops the service, then cancels the notification, then closes the activity, each
            // keyed by the presentation id.
            surfaces.stopService(presentation.presentationId)
            surfaces.cancelNotification(presentation.presentationId)
            surfaces.closeActivity(presentation.presentationId)
            // Written only after all three stops, so a crash before this point repeats the stops
            // on the next call.
            writeTerminalMarker(markerFile, "SURFACES_STOPPED", outcome, marker.snapshot)
            marker = marker.copy(state = "SURFACES_STOPPED")
        }
        // Settlement runs on every call that has passed the stops, including resumed calls in
        // later states, so the returned entries are whatever the ledger matches on this call.
        val entries = if (marker.state in setOf("SURFACES_STOPPED", "LEDGER_TERMINAL", "AUTHORITY_RELEASED")) {
            val settled = when (outcome) {
                TerminalOutcome.ACKNOWLEDGED ->
                    ThreeEndEstablishedReminderLedger(appContext)
                        .acknowledgePresentationBatchExact(presentation)
                TerminalOutcome.DELIVERED ->
                    ThreeEndEstablishedReminderLedger(appContext)
                        .finishPresentationBatchExact(presentation, delivered = true)
                TerminalOutcome.UNAVAILABLE ->
                    ThreeEndEstablishedReminderLedger(appContext)
                        .finishPresentationBatchExact(presentation, delivered = false)
            }
            // A short match passes only if the settle policy accepts the matched count, the member
            // count and whether the ledger still owns delivery. For example, a rerun that finds 0
            // of 3 members passes only if the policy accepts those inputs.
            if (settled.size != presentation.requests.size) {
                val ledger = ThreeEndEstablishedReminderLedger(appContext)
                val alreadySettled = ThreeEndPresentationSettlePolicy.alreadySettled(
                    matched = settled.size,
                    members = presentation.requests.size,
                    stillOwned = ledger.presentationStillOwnsDelivery(presentation),
                )
                require(alreadySettled) { "reminder_presentation_terminal_ledger_incomplete" }
                // Logging sits inside runCatching so a logging failure cannot fail
                // terminalization. Only the last 12 characters of the id are logged.
                runCatching {
                    Log.w("ThreeEndReminder",
                        "presentation_already_settled id=${presentation.presentationId.takeLast(12)} " +
                            "outcome=$outcome members=${presentation.requests.size}")
                }
            }
            // Advances the marker only from SURFACES_STOPPED; in the later states settlement has
            // already been recorded.
            if (marker.state == "SURFACES_STOPPED") {
                writeTerminalMarker(markerFile, "LEDGER_TERMINAL", outcome, marker.snapshot)
                marker = marker.copy(state = "LEDGER_TERMINAL")
            }
            settled
        } else {
            emptyList()
        }
        if (marker.state == "LEDGER_TERMINAL") {
            val activeFile = target(presentation.presentationId)
            // A file that is already gone counts as released, so a crash between the delete and
            // the marker write still recovers.
            require(!activeFile.exists() || activeFile.delete()) {
                "reminder_presentation_terminal_release_failed"
            }
            writeTerminalMarker(markerFile, "AUTHORITY_RELEASED", outcome, marker.snapshot)
            marker = marker.copy(state = "AUTHORITY_RELEASED")
        }
        // Leaves the marker in place; completeTerminalContinuation removes it once the caller is
        // done.
        return TerminalizationResult(presentation, outcome, entries)
    }

    /**
     * Needs an earlier terminalize that reached AUTHORITY_RELEASED for the same presentation hash.
     * Otherwise require throws and the marker stays.
     */
    fun completeTerminalContinuation(result: TerminalizationResult) {
        val markerFile = terminalMarker(result.presentation.presentationId)
        val marker = readTerminalMarker(markerFile)
        require(
            marker.state == "AUTHORITY_RELEASED" &&
                marker.presentation.presentationHash == result.presentation.presentationHash,
        )
        // A marker that is already missing counts as success.
        require(markerFile.delete() || !markerFile.exists()) {
            "reminder_presentation_terminal_marker_cleanup_failed"
        }
    }

    /** Clears the terminal marker only when the registration outcome allows clearing the journal. */
    fun completeTerminalContinuationIfDurable(
        result: TerminalizationResult,
        registration: ThreeEndReminderRegistrationOutcome,
    ): Boolean =
        if (registration.canClearJournal) {
            completeTerminalContinuation(result)
            true
        } else {
            false
        }

    /**
     * Reruns terminalize for each marker, using its recorded presentation and outcome. The markers
     * remain until completeTerminalContinuation.
     */
    fun resumeTerminalizations(): List<TerminalizationResult> {
        val files = root.listFiles { file ->
            file.isFile && file.name.startsWith(TERMINAL_PREFIX)
        }.orEmpty()
        return files.map { file ->
            val marker = readTerminalMarker(file)
            terminalize(marker.presentation, marker.outcome)
        }
    }

    /** Terminalizes as delivered every active presentation the transient policy no longer keeps. */
    fun recoverTransientPresentations(): List<TerminalizationResult> =
        activeFiles().mapNotNull { file ->
            val tree = JSONObject(AtomicFile(file).openRead().bufferedReader().use { it.readText() })
            // Any active file that fails verification aborts the whole recovery with an exception.
            val presentation = read(
                tree.getString("presentationId"),
                tree.getString("presentationHash"),
            ) ?: throw IllegalArgumentException("reminder_transient_presentation_corrupt")
            // The policy receives four inputs: whether this process wrote the presentation, the
            // plan's screen wake and notification flags, and whether an alert activity is attached
            // for the id.
            if (ThreeEndReminderTransientPresentationPolicy.shouldTerminalizeAfterProcessRestart(
                    createdByCurrentProcess = isCreatedByCurrentProcess(presentation),
                    screenWake = presentation.plan.screenWake,
                    notification = presentation.plan.notification,
                    activityAttached =
                        ThreeEndReminderAlertSurfaceRegistry.isAttached(presentation.presentationId),
                )
            ) {
                // Throws if a marker already exists for this presentation with a different
                // outcome.
                terminalize(presentation, TerminalOutcome.DELIVERED)
            } else {
                null
            }
        }

    /**
     * False for every presentation from an earlier process and for every legacy file, since the
     * generation is a fresh random value per process.
     */
    internal fun isCreatedByCurrentProcess(
        presentation: ThreeEndReminderActivePresentation,
    ): Boolean = presentation.processGeneration == PROCESS_GENERATION

    internal fun currentProcessGeneration(): String = PROCESS_GENERATION

    /**
     * state is one of the four terminal step names. snapshot is the full active file text captured
     * on the first call.
     */
    private data class TerminalMarker(
        val state: String,
        val outcome: TerminalOutcome,
        val presentation: ThreeEndReminderActivePresentation,
        val snapshot: String,
    )

    private fun terminalMarker(id: String): File =
        File(root, "$TERMINAL_PREFIX$id.json")

    /**
     * The state hash covers state, outcome and snapshot. readTerminalMarker rejects a marker whose
     * fields do not match it.
     */
    private fun writeTerminalMarker(
        file: File,
        state: String,
        outcome: TerminalOutcome,
        snapshot: String,
    ) {
        val value = JSONObject()
            .put("state", state)
            .put("outcome", outcome.name)
            .put("snapshot", snapshot)
        val hashed = JSONObject(value.toString())
        value.put("stateHash", hash(hashed.toString()))
        /**
         * AtomicFile replaces the marker whole, so a reader sees either the previous state or the
         * new one.
         */
        writeAtomicFile(file, value.toString())
    }

    /**
     * Throws on a hash mismatch, an unknown state or an unknown outcome name.
     */
    private fun readTerminalMarker(file: File): TerminalMarker {
        val tree = JSONObject(AtomicFile(file).openRead().bufferedReader().use { it.readText() })
        val stored = tree.getString("stateHash")
        val body = JSONObject(tree.toString()).apply { remove("stateHash") }
        require(secure(stored, hash(body.toString())))
        val snapshotText = tree.getString("snapshot")
        val snapshot = JSONObject(snapshotText)
        val presentationId = snapshot.getString("presentationId")
        val presentationHash = snapshot.getString("presentationHash")
        // Prefers the live active file. Once that file is deleted, the snapshot is decoded instead
        // under the same id and hash checks.
        val presentation = read(presentationId, presentationHash)
            ?: decodeSnapshot(RevocationEntry(
                id = presentationId,
                digest = presentationHash,
                snapshot = snapshotText,
                released = false,
            ))
        val state = tree.getString("state")
        require(state in setOf("CAPTURED", "SURFACES_STOPPED", "LEDGER_TERMINAL", "AUTHORITY_RELEASED"))
        return TerminalMarker(
            state = state,
            outcome = TerminalOutcome.valueOf(tree.getString("outcome")),
            presentation = presentation,
            snapshot = snapshotText,
        )
    }

    /**
     * With no revocation file, it verifies and captures every active file: one damaged file throws
     * before anything is written, and no files returns an empty list without writing. If a
     * revocation file exists, it resumes that journal instead of capturing again.
     */
    fun revokeAll(): List<String> = when {
        !File(root, REVOKED_FILE).exists() -> {
            val entries = activeFiles().map { file ->
                val encoded = AtomicFile(file).openRead().bufferedReader().use { it.readText() }
                val tree = JSONObject(encoded)
                val id = tree.getString("presentationId")
                val digest = tree.getString("presentationHash")
                read(id, digest)
                    ?: throw IllegalArgumentException("reminder_presentation_corrupt")
                // Keeps the raw file text so the presentation can be rebuilt after its active file
                // is deleted.
                RevocationEntry(id, digest, encoded, released = false)
            }
            if (entries.isEmpty()) {
                emptyList()
            } else {
                writeRevocation("CAPTURED", entries)
                resumeRevocation()
            }
        }
        else -> resumeRevocation()
    }

    /**
     * Advances the revocation journal one stage at a time. After reaching AUTHORITIES_TERMINAL it
     * calls itself, which takes the release branch and returns the ids.
     */
    fun resumeRevocation(): List<String> {
        val markerFile = File(root, REVOKED_FILE)
        if (!markerFile.exists()) return emptyList()
        var marker = readRevocation()
        if (marker.first == "AUTHORITIES_TERMINAL") {
            // Loops over the list read at entry, while each step rewrites the journal from the
            // latest marker, so released flags accumulate. Entries released by an earlier run are
            // skipped.
            marker.second.forEachIndexed { index, entry ->
                if (entry.released) return@forEachIndexed
                val id = entry.id
                // Cancels the notification again and removes the active file; a missing file
                // counts as removed.
                surfaces.cancelNotification(id)
                val active = target(id)
                require(!active.exists() || active.delete()) { "reminder_presentation_revoke_delete_failed" }
                val updated = marker.second.toMutableList()
                updated[index] = entry.copy(released = true)
                // Saved after each entry, so a crash mid-loop resumes with only the remaining
                // entries.
                writeRevocation("AUTHORITIES_TERMINAL", updated)
                marker = "AUTHORITIES_TERMINAL" to updated
            }
            // The marker is deleted only after every entry has been released.
            require(markerFile.delete() || !markerFile.exists()) {
                "reminder_presentation_revoke_marker_cleanup_failed"
            }
            return marker.second.map { it.id }
        }
        // Uses the live file when present and the stored snapshot otherwise.
        val snapshots = marker.second.map { entry ->
            read(entry.id, entry.digest) ?: decodeSnapshot(entry)
        }
        if (marker.first == "CAPTURED") {
            // Stops the service once with no id, then cancels the notification and closes the
            // activity for each presentation.
            surfaces.stopService(presentationId = null)
            snapshots.forEach {
                surfaces.cancelNotification(it.presentationId)
                surfaces.closeActivity(it.presentationId)
            }
            writeRevocation("SURFACES_STOPPED", marker.second)
            marker = "SURFACES_STOPPED" to marker.second
        }
        check(marker.first == "SURFACES_STOPPED") {
            "reminder_presentation_revoke_stage_invalid"
        }
        // Presentations the ledger no longer owns are logged and skipped. Each other presentation
        // must pass the event index generation check and have every member acknowledged; otherwise
        // this throws, the journal stays at SURFACES_STOPPED, and the next call retries.
        snapshots.forEach {
            val ledger = ThreeEndEstablishedReminderLedger(appContext)
            if (!ledger.presentationStillOwnsDelivery(it)) {
                runCatching {
                    Log.w("ThreeEndReminder",
                        "revocation_already_settled id=${it.presentationId.takeLast(12)}")
                }
                return@forEach
            }
            require(ThreeEndReminderEventIndex(appContext).validatesPresentationGeneration(it)) {
                "reminder_presentation_revoke_generation_invalid"
            }
            val settled = ledger.acknowledgePresentationBatchExact(it)
            require(settled.size == it.requests.size) { "reminder_presentation_revoke_terminal_failed" }
        }
        // Reached only when every snapshot was either skipped or fully settled.
        writeRevocation("AUTHORITIES_TERMINAL", marker.second)
        return resumeRevocation()
    }

    /**
     * Applies the same id and hash checks as read to stored text, but throws instead of returning
     * null.
     */
    private fun decodeSnapshot(entry: RevocationEntry): ThreeEndReminderActivePresentation {
        val tree = JSONObject(entry.snapshot)
        val stored = tree.getString("presentationHash")
        val calculated = JSONObject(tree.toString()).apply { remove("presentationHash") }
        require(
            entry.id == tree.getString("presentationId") &&
                secure(stored, hash(calculated.toString())) &&
                secure(stored, entry.digest),
        ) { "reminder_presentation_revoke_snapshot_invalid" }
        val array = tree.getJSONArray("members")
        return ThreeEndReminderActivePresentation(
            presentationId = entry.id,
            presentationHash = entry.digest,
            requests = List(array.length()) { decodeRequest(array.getJSONObject(it)) },
            authority = decodeAuthority(tree.getJSONObject("authority")),
            plan = tree.optJSONObject("plan")?.let(::decodePlan) ?: LEGACY_PLAN,
            processGeneration = tree.optString("processGeneration", LEGACY_PROCESS_GENERATION),
            screenWakeCapability =
                tree.optString("screenWakeCapability", "LEGACY_UNKNOWN"),
        )
    }

    /**
     * The state hash covers the state and the bounded entry list.
     */
    private fun writeRevocation(state: String, entries: List<RevocationEntry>) {
        val bounded = entries.takeLast(MAX_REVOKED_TOMBSTONES)
        val value = JSONObject()
            .put("state", state)
            .put("presentations", JSONArray().also { array ->
                bounded.forEach {
                    array.put(JSONObject()
                        .put("presentationId", it.id)
                        .put("presentationHash", it.digest)
                        .put("authoritySnapshot", it.snapshot)
                        .put("released", it.released))
                }
            })
        val hashed = JSONObject(value.toString())
        value.put("stateHash", hash(hashed.toString()))
        writeAtomicFile(File(root, REVOKED_FILE), value.toString())
    }

    /**
     * Throws on a hash mismatch or on a state outside the three revocation stages.
     */
    private fun readRevocation(): Pair<String, List<RevocationEntry>> {
        val tree = JSONObject(
            AtomicFile(File(root, REVOKED_FILE)).openRead().bufferedReader().use { it.readText() },
        )
        val stored = tree.getString("stateHash")
        val body = JSONObject(tree.toString()).apply { remove("stateHash") }
        require(secure(stored, hash(body.toString()))) {
            "reminder_presentation_revoke_hash_invalid"
        }
        val state = tree.getString("state")
        require(
            state == "CAPTURED" ||
                state == "SURFACES_STOPPED" ||
                state == "AUTHORITIES_TERMINAL",
        )
        val array = tree.getJSONArray("presentations")
        val entries = List(array.length()) { index ->
            val entry = array.getJSONObject(index)
            RevocationEntry(
                id = entry.getString("presentationId"),
                digest = entry.getString("presentationHash"),
                snapshot = entry.getString("authoritySnapshot"),
                released = entry.getBoolean("released"),
            )
        }
        return state to entries
    }

    /**
     * Flattens the bucket key into the request object. decodeRequest reads the same keys, with due
     * holding dueEpochMillis.
     */
    private fun encodeRequest(value: ThreeEndReminderStopRequest): JSONObject {
        val bucket = value.bucketKey
        return JSONObject()
            .put("eventId", value.eventId)
            .put("deliveryToken", value.deliveryToken)
            .put("contentHash", value.contentHash)
            .put("sourceStandard", value.sourceStandard)
            .put("engineId", value.engineId)
            .put("presentationProfileId", value.presentationProfileId)
            .put("profileVersion", value.profileVersion)
            .put("profileHash", value.profileHash)
            .put("packageId", value.packageId)
            .put("legacyProvenance", value.legacyProvenance)
            .put("authorityOrigin", bucket.authorityOrigin)
            .put("userId", bucket.userId)
            .put("applicationId", bucket.applicationId)
            .put("informationNumber", bucket.informationNumber)
            .put("infoRevision", bucket.infoRevision)
            .put("infoHash", bucket.infoHash)
            .put("bindingHash", bucket.bindingHash)
            .put("indexHash", bucket.indexHash)
            .put("cursor", bucket.cursor)
            .put("due", bucket.dueEpochMillis)
    }

    /**
     * Every key except packageId is read with a throwing getter, so a missing field makes read
     * return null.
     */
    private fun decodeRequest(value: JSONObject): ThreeEndReminderStopRequest =
        ThreeEndReminderStopRequest(
            eventId = value.getString("eventId"),
            deliveryToken = value.getString("deliveryToken"),
            contentHash = value.getString("contentHash"),
            sourceStandard = value.getString("sourceStandard"),
            engineId = value.getString("engineId"),
            presentationProfileId = value.getString("presentationProfileId"),
            profileVersion = value.getInt("profileVersion"),
            profileHash = value.getString("profileHash"),
            bucketKey = ThreeEndReminderEventIndex.BucketKey(
                authorityOrigin = value.getString("authorityOrigin"),
                userId = value.getString("userId"),
                applicationId = value.getString("applicationId"),
                informationNumber = value.getString("informationNumber"),
                infoRevision = value.getInt("infoRevision"),
                infoHash = value.getString("infoHash"),
                bindingHash = value.getString("bindingHash"),
                indexHash = value.getString("indexHash"),
                cursor = value.getInt("cursor"),
                dueEpochMillis = value.getLong("due"),
            ),
            legacyProvenance = value.getBoolean("legacyProvenance"),
            packageId = value.optString("packageId"),
        )

    private fun encodeAuthority(
        value: ThreeEndReminderActivePresentation.Authority,
    ): JSONObject = JSONObject()
        .put("transactionId", value.transactionId)
        .put("packageSlot", value.packageSlot)
        .put("packageHash", value.packageHash)
        .put("indexSlot", value.indexSlot)
        .put("indexHash", value.indexHash)
        .put("ledgerSlot", value.ledgerSlot)
        .put("ledgerHash", value.ledgerHash)
        .put("bindingHash", value.bindingHash)
        .put("infoRevision", value.infoRevision)

    private fun encodePlan(value: ThreeEndReminderPresentationPlan): JSONObject =
        JSONObject()
            .put("sound", value.sound)
            .put("vibration", value.vibration)
            .put("notification", value.notification)
            .put("screenWake", value.screenWake)

    /**
     * Requires exactly these four keys, so an extra key or a missing one throws.
     */
    private fun decodePlan(value: JSONObject): ThreeEndReminderPresentationPlan {
        require(value.keys().asSequence().toSet() == setOf(
            "sound", "vibration", "notification", "screenWake")
        )
        return ThreeEndReminderPresentationPlan(
            sound = value.getBoolean("sound"),
            vibration = value.getBoolean("vibration"),
            notification = value.getBoolean("notification"),
            screenWake = value.getBoolean("screenWake"),
        )
    }

    private fun decodeAuthority(
        value: JSONObject,
    ): ThreeEndReminderActivePresentation.Authority {
        val authority = ThreeEndReminderActivePresentation.Authority(
            transactionId = value.getString("transactionId"),
            packageSlot = value.getString("packageSlot"),
            packageHash = value.getString("packageHash"),
            indexSlot = value.getInt("indexSlot"),
            indexHash = value.getString("indexHash"),
            ledgerSlot = value.getInt("ledgerSlot"),
            ledgerHash = value.getString("ledgerHash"),
            bindingHash = value.getString("bindingHash"),
            infoRevision = value.getInt("infoRevision"),
        )
        // Accepts a transaction id of 36 hex or dash characters, package slot a or b, index and
        // ledger slots 0 or 1, and a positive info revision. All four hashes must be 64 lowercase
        // hex characters.
        require(
            UUID_PATTERN.matches(authority.transactionId) &&
                authority.packageSlot in setOf("a", "b") &&
                authority.indexSlot in 0..1 &&
                authority.ledgerSlot in 0..1 &&
                authority.infoRevision > 0 &&
                listOf(
                    authority.packageHash,
                    authority.indexHash,
                    authority.ledgerHash,
                    authority.bindingHash,
                ).all { it.matches(HASH) },
        ) { "reminder_presentation_authority_invalid" }
        return authority
    }

    private fun target(id: String): File {
        // Limits ids to 36 hex or dash characters, so an id cannot name a path outside root.
        require(id.matches(Regex("^[0-9a-fA-F-]{36}$"))) {
            "reminder_presentation_id_invalid"
        }
        return File(root, "$id.json")
    }

    private fun write(id: String, value: String) = writeAtomicFile(target(id), value)

    /**
     * Any .json file in root that is neither the revocation file nor a terminal marker counts as
     * active. A missing root gives an empty list.
     */
    private fun activeFiles(): List<File> =
        root.listFiles { file ->
            file.isFile &&
                file.name.endsWith(".json") &&
                file.name != REVOKED_FILE &&
                !file.name.startsWith(TERMINAL_PREFIX)
        }.orEmpty().toList()

    /**
     * Creates the directory if needed. On any error the partial write is discarded through
     * failWrite and the error is rethrown, leaving the previous content in place.
     */
    private fun writeAtomicFile(target: File, value: String) {
        target.parentFile?.mkdirs()
        val atomic = AtomicFile(target)
        val output = atomic.startWrite()
        try {
            output.write(value.toByteArray())
            atomic.finishWrite(output)
        } catch (error: Throwable) {
            atomic.failWrite(output)
            throw error
        }
    }

    /**
     * Returns the SHA-256 digest as lowercase hex, 64 characters for any input.
     */
    private fun hash(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * Compares the two strings' bytes with MessageDigest.isEqual.
     */
    private fun secure(left: String, right: String): Boolean =
        MessageDigest.isEqual(left.toByteArray(), right.toByteArray())

    private data class RevocationEntry(
        val id: String,
        val digest: String,
        val snapshot: String,
        val released: Boolean,
    )
}
