/*
 * Keeps one delivery-state row per reminder identity, grouped into buckets, and changes rows by
 * reading a whole bucket, changing some rows and writing the bucket back. Scheduling adds rows for
 * new reminders and evicts pending rows that dropped out. A delivery claim moves a scheduled or
 * blocked row to delivering under a random token with a two-minute lease. Completion, suppression,
 * blocking, retry and lease release then change the row only while that token still matches.
 * Presentation settlement reads and writes through the ledger slot and hash stored in the
 * presentation, not the active manifest, and each write mirrors the new states to the glyph
 * display.
 */
package com.zalvato.threeendapp.core

import android.content.Context
import android.net.Uri
import java.time.Duration
import java.time.OffsetDateTime
import java.util.UUID
import org.json.JSONObject

/**
 * Delivery ledger of established reminders: one row per reminder identity, kept in the bucket of
 * the active ledger generation (ThreeEndReminderLedgerStorage). Row states are scheduled, blocked,
 * delivering, suppressed, delivered, acknowledged, unavailable and expired; the last five are
 * terminal.
 */
class ThreeEndEstablishedReminderLedger(context: Context) {
    /**
     * Holding the application context keeps the ledger from retaining a shorter-lived caller
     * context.
     */
    private val appContext = context.applicationContext
    /**
     * The lambda asks the active presentation store, slot by slot, whether a ledger slot is still
     * retained; settlePresentation later writes through such slots by slot and hash.
     */
    private val storage = ThreeEndReminderLedgerStorage(
        ThreeEndReminderSlotStorageCore(ThreeEndReminderAndroidAtomicStorage(appContext.filesDir)),
    ) { slot -> ThreeEndReminderActivePresentationStore(appContext).retainsLedgerSlot(slot) }

    /**
     * A claim sets deliveryToken, and terminal copies keep it, so acknowledgeExact and
     * settlePresentation can still match the token after delivery; retry and lease release clear
     * it.
     */
    data class Entry(
        val identity: String,
        val eventId: String,
        val bucketKey: ThreeEndReminderEventIndex.BucketKey,
        val authorityOrigin: String,
        val userId: String,
        val applicationId: String,
        val informationNumber: String,
        val infoRevision: Int,
        val contentHash: String,
        val sourceStandard: String?,
        val engineId: String?,
        val presentationProfileId: String?,
        val profileVersion: Int?,
        val profileHash: String?,
        val state: String,
        val deliveryToken: String? = null,
        val retryNo: Int = 0,
        val retainUntilClicked: Boolean = false,
        val quietAlertRetryAt: String? = null,
        val deliveryAttemptAt: String? = null,
        val deliveryRemainingMillis: Long? = null,
    ) {
        /** Data URIs of the OS alarms that may still be armed for this entry. */
        fun dataUris(): List<Uri> = listOf(Uri.parse("threeend-reminder://recovery/active"))

        fun notificationIdentities(): List<String> = listOf(identity)
    }

    /**
     * token is compared with Entry.deliveryToken by every later state change; leaseUntil is the
     * claim time plus LEASE.
     */
    data class Claim(val token: String, val leaseUntil: OffsetDateTime)

    /**
     * Holds the rows removed from the bucket because their identity was no longer among the
     * scheduled reminders while they were still pending.
     */
    data class BatchResult(val evicted: List<Entry>)

    // Bucket row access.

    private fun rows(key: ThreeEndReminderEventIndex.BucketKey): List<Entry> =
        storage.readBucket(key).map { decode(it.payload) }

    /**
     * The whole row list of the bucket is replaced, so callers must pass every row they want to
     * keep, not just the changed ones.
     */
    private fun write(key: ThreeEndReminderEventIndex.BucketKey, entries: List<Entry>) {
        storage.writeBucket(key, entries.map { ThreeEndReminderLedgerStorage.Row(it.identity, it.state, encode(it)) })
        // The mirror runs after the storage write, so the glyph records only follow states that
        // were written.
        mirror(entries)
    }

    /** The glyph records follow the ledger's states (their targets come from the scheduled marks). */
    private fun mirror(entries: List<Entry>) =
        ThreeEndChongGlyphDisplay.mirrorLedger(appContext, entries.map { Triple(it.userId, it.eventId, it.state) })

    /**
     * change returns null for a row it leaves alone; only non-null results replace rows and are
     * collected.
     */
    private fun update(
        key: ThreeEndReminderEventIndex.BucketKey,
        change: (Entry) -> Entry?,
    ): List<Entry> {
        val changed = mutableListOf<Entry>()
        // With rows [A, B] where change(B) returns B', the bucket becomes [A, B'] and the method
        // returns [B'].
        val next = rows(key).map { entry -> change(entry)?.also { changed += it } ?: entry }
        // When no row changed, nothing is written and nothing is mirrored.
        if (changed.isNotEmpty()) write(key, next)
        return changed
    }

    /**
     * If there is no active manifest, the list is empty, so the loops over active buckets do
     * nothing.
     */
    private fun activeKeys(): List<ThreeEndReminderEventIndex.BucketKey> = storage.activeManifest()?.keys.orEmpty()

    /**
     * decode throws on a malformed payload, so a single bad row makes this call throw; clearAll
     * and removeNonTerminalAndRetainTerminal guard it.
     */
    fun entries(): List<Entry> = storage.readAll().map { decode(it.payload) }

    /**
     * Scans the whole ledger for the first row with this identity; the bucket lookups in the
     * delivery methods depend on it.
     */
    fun entry(ownerKey: String): Entry? = entries().firstOrNull { it.identity == ownerKey }

    fun terminalIdentities(): Set<String> = storage.terminalIdentities()

    /**
     * A read or decode failure yields false, and an empty bucket yields true because all() holds
     * on no rows.
     */
    fun bucketAllTerminal(key: ThreeEndReminderEventIndex.BucketKey): Boolean =
        runCatching { rows(key).all { it.state in TERMINAL } }.getOrDefault(false)

    // Scheduling.

    fun scheduleBucketBatch(
        key: ThreeEndReminderEventIndex.BucketKey,
        authorityOrigin: String,
        reminders: List<ThreeEndEstablishedReminder>,
        bootCount: Int,
        serverNow: OffsetDateTime,
    ): BatchResult {
        // Example: existing rows A scheduled, B delivered and C delivering, with wanted A and D,
        // give evicted [C], kept [A, B] and added [D], so the bucket is written as [A, B, D].
        val existing = rows(key)
        // Reminders that share an identity collapse to the last one, because associateBy keeps the
        // last value for a key.
        val wanted = reminders.associateBy { ThreeEndEstablishedReminderRuntime.identity(authorityOrigin, it) }
        // A pending row no longer in the bucket's reminders is evicted; terminal rows stay.
        val evicted = existing.filter { it.identity !in wanted && it.state !in TERMINAL }
        // A wanted identity that already has a row, even a terminal one, is not added again, and
        // its existing row is not refreshed.
        val kept = existing.filter { it.identity in wanted || it.state in TERMINAL }
        val added = wanted.filterKeys { identity -> kept.none { it.identity == identity } }
            .map { (identity, reminder) -> newEntry(identity, key, authorityOrigin, reminder, "scheduled") }
        // If nothing was evicted or added, nothing is written, so changed reminder content under
        // an existing identity leaves the row as it is.
        if (evicted.isNotEmpty() || added.isNotEmpty()) write(key, kept + added)
        return BatchResult(evicted)
    }

    fun markExpiredBucket(
        bucketKey: ThreeEndReminderEventIndex.BucketKey,
        authorityOrigin: String,
        reminders: List<ThreeEndEstablishedReminder>,
        bootCount: Int,
    ) {
        // An empty list returns before the bucket is read.
        if (reminders.isEmpty()) return
        val expired = reminders.associateBy { ThreeEndEstablishedReminderRuntime.identity(authorityOrigin, it) }
        val existing = rows(bucketKey)
        // Non-terminal rows for the listed identities become expired and terminal rows stay as
        // they are; listed identities with no row are appended as new expired rows.
        val next = existing.map { if (it.identity in expired && it.state !in TERMINAL) it.copy(state = "expired") else it } +
            expired.filterKeys { identity -> existing.none { it.identity == identity } }
                .map { (identity, reminder) -> newEntry(identity, bucketKey, authorityOrigin, reminder, "expired") }
        // Data class equality compares every field, so the write happens only when a state flipped
        // or a row was appended.
        if (next != existing) write(bucketKey, next)
    }

    // Delivery claims.

    fun beginDelivery(
        ownerKey: String,
        nowServer: OffsetDateTime,
        bootCount: Int,
        targetAt: OffsetDateTime,
        effectUntil: OffsetDateTime,
    ): Claim? {
        // An owner key with no row anywhere in the ledger gets no claim.
        val key = entry(ownerKey)?.bucketKey ?: return null
        // The claim is refused once now reaches either bound: with now equal to targetAt, isBefore
        // is false, so null is returned.
        if (!nowServer.isBefore(targetAt) || !nowServer.isBefore(effectUntil)) return null
        // The token is made before the update and returned only if a row actually moved to
        // delivering.
        val claim = Claim(UUID.randomUUID().toString(), nowServer.plus(LEASE))
        return update(key) { entry ->
            if (entry.identity == ownerKey && entry.state in CLAIMABLE) claimed(entry, claim, nowServer, effectUntil) else null
        }.firstOrNull()?.let { claim }
    }

    /**
     * Unlike beginDelivery, no time bounds are checked, and each claimed row gets its own token;
     * keys absent from the bucket or not claimable get no map entry.
     */
    fun beginDeliveryBatch(
        bucketKey: ThreeEndReminderEventIndex.BucketKey,
        ownerKeys: List<String>,
        nowServer: OffsetDateTime,
        bootCount: Int,
    ): Map<String, Claim> {
        val claims = mutableMapOf<String, Claim>()
        update(bucketKey) { entry ->
            if (entry.identity in ownerKeys && entry.state in CLAIMABLE) {
                val claim = Claim(UUID.randomUUID().toString(), nowServer.plus(LEASE))
                claims[entry.identity] = claim
                // Passing null for effectUntil leaves deliveryRemainingMillis null for batch
                // claims.
                claimed(entry, claim, nowServer, null)
            } else null
        }
        return claims
    }

    /**
     * Example: a claim at 10:00:00 with effectUntil 10:05:00 stores deliveryRemainingMillis 300000
     * and deliveryAttemptAt as the ISO text of now, which releasePending parses later.
     */
    private fun claimed(entry: Entry, claim: Claim, nowServer: OffsetDateTime, effectUntil: OffsetDateTime?) = entry.copy(
        state = "delivering",
        deliveryToken = claim.token,
        deliveryAttemptAt = nowServer.toString(),
        deliveryRemainingMillis = effectUntil?.let { Duration.between(nowServer, it).toMillis() },
    )

    /**
     * Every active bucket is rewritten where it matches; a delivering row changes only if the
     * token mapped to its identity equals its own token.
     */
    fun markPresentationTerminal(claimTokens: Map<String, String>, suppressed: Boolean) {
        val state = if (suppressed) "suppressed" else "delivered"
        activeKeys().forEach { key ->
            update(key) { entry ->
                if (entry.state == "delivering" && claimTokens[entry.identity] == entry.deliveryToken) entry.copy(state = state) else null
            }
        }
    }

    /**
     * Requests are grouped by bucket key so that each bucket is read and written once, and the
     * rows changed across all buckets are returned.
     */
    fun markPresentationTerminal(requests: List<ThreeEndReminderStopRequest>, suppressed: Boolean): List<Entry> {
        val state = if (suppressed) "suppressed" else "delivered"
        return requests.groupBy { it.bucketKey }.flatMap { (key, members) ->
            val tokens = members.associate { identity(it) to it.deliveryToken }
            update(key) { entry ->
                if (entry.state == "delivering" && tokens[entry.identity] == entry.deliveryToken) entry.copy(state = state) else null
            }
        }
    }

    /**
     * This ignores tokens and closes every delivering row in the bucket.
     */
    fun markBucketDeliveringTerminal(key: ThreeEndReminderEventIndex.BucketKey, suppressed: Boolean): List<Entry> =
        update(key) { entry ->
            if (entry.state == "delivering") entry.copy(state = if (suppressed) "suppressed" else "delivered") else null
        }

    /**
     * A bucket that cannot be read counts as having no matching row, so the result is null.
     */
    fun deliveryEntry(
        bucketKey: ThreeEndReminderEventIndex.BucketKey,
        ownerKey: String,
        deliveryToken: String,
    ): Entry? = runCatching { rows(bucketKey) }.getOrDefault(emptyList()).firstOrNull {
        it.identity == ownerKey && it.state == "delivering" && it.deliveryToken == deliveryToken
    }

    /**
     * A stale token, for example after releasePending or a retry cleared it, matches nothing and
     * yields null.
     */
    fun completeDelivery(ownerKey: String, deliveryToken: String): Entry? {
        val key = entry(ownerKey)?.bucketKey ?: return null
        return update(key) { entry ->
            if (entry.identity == ownerKey && entry.state == "delivering" && entry.deliveryToken == deliveryToken) {
                entry.copy(state = "delivered")
            } else null
        }.firstOrNull()
    }

    fun markSuppressed(ownerKey: String, deliveryToken: String) {
        val key = entry(ownerKey)?.bucketKey ?: return
        update(key) { entry ->
            if (entry.identity == ownerKey && entry.state == "delivering" && entry.deliveryToken == deliveryToken) {
                entry.copy(state = "suppressed")
            } else null
        }
    }

    /**
     * blocked is in CLAIMABLE, so a blocked row can be claimed again by a later beginDelivery.
     */
    fun markBlocked(ownerKey: String, deliveryToken: String): Boolean {
        val key = entry(ownerKey)?.bucketKey ?: return false
        return update(key) { entry ->
            if (entry.identity == ownerKey && entry.state == "delivering" && entry.deliveryToken == deliveryToken) {
                entry.copy(state = "blocked")
            } else null
        }.isNotEmpty()
    }

    /**
     * retryNo is stored as passed in; deliveryAttemptAt keeps the failed attempt's time.
     */
    fun markRetryScheduled(
        reminder: ThreeEndEstablishedReminder,
        identity: String,
        bootCount: Int,
        failedToken: String,
        retryNo: Int,
    ): Boolean {
        val key = entry(identity)?.bucketKey ?: return false
        // The entry goes back to scheduled so that the retry alarm can claim it again.
        return update(key) { entry ->
            if (entry.identity == identity && entry.state == "delivering" && entry.deliveryToken == failedToken) {
                entry.copy(state = "scheduled", deliveryToken = null, retryNo = retryNo)
            } else null
        }.isNotEmpty()
    }

    /** Claims whose lease has run out by [now] go back to scheduled and are returned. */
    fun releasePending(now: OffsetDateTime, bootCount: Int): List<Entry> = activeKeys().flatMap { key ->
        update(key) { entry ->
            val attempt = entry.deliveryAttemptAt?.let { runCatching { OffsetDateTime.parse(it) }.getOrNull() }
            // A lease runs out when attempt + LEASE is not after now, so a claim at 10:00 is
            // released at exactly 10:02; a missing or unparseable attempt time releases the row at
            // once.
            if (entry.state == "delivering" && (attempt == null || !attempt.plus(LEASE).isAfter(now))) {
                entry.copy(state = "scheduled", deliveryToken = null)
            } else null
        }
    }

    // Acknowledgement and presentation settlement.

    fun acknowledgeExact(
        bucketKey: ThreeEndReminderEventIndex.BucketKey,
        identity: String,
        eventId: String,
        deliveryToken: String,
        authorityOrigin: String,
        userId: String,
        applicationId: String,
        informationNumber: String,
        infoRevision: Int,
    ): Entry? = update(bucketKey) { entry ->
        if (entry.identity == identity && entry.eventId == eventId && entry.deliveryToken == deliveryToken &&
            entry.state in setOf("delivering", "delivered") && entry.authorityOrigin == authorityOrigin &&
            entry.userId == userId && entry.applicationId == applicationId &&
            entry.informationNumber == informationNumber && entry.infoRevision == infoRevision
        ) entry.copy(state = "acknowledged") else null
    }.firstOrNull()

    /**
     * True when at least one row in the presentation's stored bucket is still delivering under a
     * token from the presentation's requests.
     */
    fun presentationStillOwnsDelivery(presentation: ThreeEndReminderActivePresentation): Boolean =
        presentationRows(presentation).any { entry ->
            presentation.requests.any { identity(it) == entry.identity && it.deliveryToken == entry.deliveryToken } &&
                entry.state == "delivering"
        }

    /**
     * Suppressed and already delivered rows can still be acknowledged, as long as the token
     * matches.
     */
    fun acknowledgePresentationBatchExact(presentation: ThreeEndReminderActivePresentation): List<Entry> =
        settlePresentation(presentation, "acknowledged", setOf("delivering", "delivered", "suppressed"))

    /**
     * Only rows still delivering are settled, so rows already closed by another path keep their
     * state.
     */
    fun finishPresentationBatchExact(presentation: ThreeEndReminderActivePresentation, delivered: Boolean): List<Entry> =
        settlePresentation(presentation, if (delivered) "delivered" else "unavailable", setOf("delivering"))

    private fun presentationRows(presentation: ThreeEndReminderActivePresentation): List<Entry> {
        // Only the first request's bucket is read, so requests for other buckets match nothing.
        val key = presentation.requests.firstOrNull()?.bucketKey ?: return emptyList()
        // The slot and hash come from the presentation, so this reads the generation the
        // presentation was bound to, even after activation moved on.
        return storage.readPresentationBucket(presentation.authority.ledgerSlot, presentation.authority.ledgerHash, key)
            .map { decode(it.payload) }
    }

    private fun settlePresentation(
        presentation: ThreeEndReminderActivePresentation,
        state: String,
        from: Set<String>,
    ): List<Entry> {
        val key = presentation.requests.firstOrNull()?.bucketKey ?: return emptyList()
        // Identities are rebuilt from each request's bucket key and eventId, and they must equal
        // the stored row identities for tokens to match.
        val tokens = presentation.requests.associate { identity(it) to it.deliveryToken }
        val changed = mutableListOf<Entry>()
        val next = presentationRows(presentation).map { entry ->
            if (entry.state in from && tokens[entry.identity] == entry.deliveryToken) {
                entry.copy(state = state).also { changed += it }
            } else entry
        }
        // The full row list goes back to the same slot and bucket, but only the changed entries
        // are mirrored.
        if (changed.isNotEmpty()) {
            storage.writePresentationBucket(
                presentation.authority.ledgerSlot,
                presentation.authority.ledgerHash,
                key,
                next.map { ThreeEndReminderLedgerStorage.Row(it.identity, it.state, encode(it)) },
            )
            mirror(changed)
        }
        return changed
    }

    // Cleanup.

    fun clearAll(): List<Entry> {
        // If the ledger cannot be read, an empty list is returned, but the storage is still
        // cleared.
        val all = runCatching { entries() }.getOrDefault(emptyList())
        storage.clearAll()
        return all
    }

    fun removeNonTerminalAndRetainTerminal(): List<Entry> {
        // An unreadable ledger throws IllegalStateException with this message, before any rewrite.
        val all = runCatching { entries() }.getOrElse { error("established_reminder_ledger_unreadable") }
        val retained = all.filter { it.state in TERMINAL }
        ThreeEndReminderRetainTerminalRewrite.apply(
            all = all,
            retained = retained,
            write = { keep -> activeKeys().forEach { key -> write(key, keep.filter { it.bucketKey.sameBucket(key) }) } },
            discardUnverifiable = { storage.clearAll() },
            log = { runCatching { android.util.Log.w("ThreeEndReminder", it) } },
        )
        // Returns the removed rows: every row read minus the terminal ones kept.
        return all - retained.toSet()
    }

    // Activation.

    fun prepareActivationCandidate(
        transactionId: String,
        identityBuckets: Map<String, ThreeEndReminderEventIndex.BucketKey>,
    ): ThreeEndReminderLedgerStorage.Prepared {
        // Rows of identities still present carry over: terminal rows as they are, pending rows by
        // the supersede policy (an undelivered one is dropped, one in delivery is closed).
        // When the whole ledger can't be read, the rows of each bucket that still reads carry over.
        val previous = runCatching { entries() }.getOrElse {
            // This fallback reads bucket by bucket and skips any bucket whose rows fail to read or
            // decode.
            runCatching { activeKeys() }.getOrDefault(emptyList()).flatMap { key -> runCatching { rows(key) }.getOrDefault(emptyList()) }
        }.associateBy { it.identity }
        val seeds = mutableMapOf<ThreeEndReminderEventIndex.BucketKey, MutableList<ThreeEndReminderLedgerStorage.Row>>()
        identityBuckets.forEach { (identity, key) ->
            val old = previous[identity] ?: return@forEach
            // Outcome mapping: DROP_UNDELIVERED carries nothing over, TOMBSTONE_DELIVERED carries
            // the row as delivered, and REJECT carries it over only if it is already terminal.
            val carried = when (ThreeEndLedgerSupersedePolicy.decide(old.state)) {
                ThreeEndLedgerSupersedePolicy.Outcome.DROP_UNDELIVERED -> null
                ThreeEndLedgerSupersedePolicy.Outcome.TOMBSTONE_DELIVERED -> old.copy(state = "delivered")
                ThreeEndLedgerSupersedePolicy.Outcome.REJECT -> old.takeIf { it.state in TERMINAL }
            }
            // Each superseded non-terminal row is logged with its state, event and transaction,
            // whatever the outcome.
            if (old.state !in TERMINAL) ThreeEndLedgerSupersedePolicy.log(old.state, old.eventId, transactionId)
            // A carried row is rebound to the bucket key the identity maps to in the new
            // generation.
            carried?.copy(bucketKey = key)?.let { entry ->
                seeds.getOrPut(key) { mutableListOf() } += ThreeEndReminderLedgerStorage.Row(entry.identity, entry.state, encode(entry))
            }
        }
        // The new generation is prepared as inactive, holding every target bucket plus the seeded
        // rows.
        return storage.prepareInactive(transactionId, identityBuckets.values, seeds)
    }

    /** The ledger keeps no legacy source of its own, so there is nothing left to migrate. */
    fun finalizeActivationMigration() = Unit

    fun hasLegacyBaselineSource(): Boolean = false

    /**
     * The evidence reports an empty legacy source hashed over zero bytes, together with the
     * current schema version.
     */
    fun legacyBaselineEvidence(): ThreeEndReminderLegacyLedgerEvidence =
        ThreeEndReminderLegacyLedgerEvidence(ThreeEndReminderLegacyLedgerKind.EMPTY, storage.sourceHash(ByteArray(0)), SCHEMA_VERSION)

    // Encoding.

    private fun identity(request: ThreeEndReminderStopRequest): String = request.bucketKey.let {
        // The authority origin comes from the request's bucket key, which matches how
        // scheduleBucketBatch builds identities only when the bucket key carries the same origin.
        ThreeEndEstablishedReminderRuntime.identity(
            it.authorityOrigin, it.userId, it.applicationId, it.informationNumber, it.infoRevision, request.eventId,
        )
    }

    /**
     * New rows start with no token, retryNo 0 and no delivery timing; only the state differs
     * between callers.
     */
    private fun newEntry(
        identity: String,
        key: ThreeEndReminderEventIndex.BucketKey,
        authorityOrigin: String,
        reminder: ThreeEndEstablishedReminder,
        state: String,
    ) = Entry(
        identity = identity,
        eventId = reminder.eventId,
        bucketKey = key,
        authorityOrigin = authorityOrigin,
        userId = reminder.userId,
        applicationId = reminder.applicationId,
        informationNumber = reminder.informationNumber,
        infoRevision = reminder.infoRevision,
        contentHash = reminder.contentHash,
        sourceStandard = reminder.sourceStandard,
        engineId = reminder.engineId,
        presentationProfileId = reminder.presentationProfileId,
        profileVersion = reminder.profileVersion,
        profileHash = reminder.profileHash,
        state = state,
    )

    /**
     * Only bindingHash, indexHash and dueEpochMillis are compared, so keys that differ in cursor
     * or owner fields still count as the same bucket.
     */
    private fun ThreeEndReminderEventIndex.BucketKey.sameBucket(other: ThreeEndReminderEventIndex.BucketKey) =
        bindingHash == other.bindingHash && indexHash == other.indexHash && dueEpochMillis == other.dueEpochMillis

    /**
     * Null optionals are written as JSONObject.NULL, which decode reads back as null through
     * isNull.
     */
    private fun encode(entry: Entry): String = JSONObject()
        .put("identity", entry.identity)
        .put("eventId", entry.eventId)
        .put("bucketKey", JSONObject()
            .put("authorityOrigin", entry.bucketKey.authorityOrigin)
            .put("userId", entry.bucketKey.userId)
            .put("applicationId", entry.bucketKey.applicationId)
            .put("informationNumber", entry.bucketKey.informationNumber)
            .put("infoRevision", entry.bucketKey.infoRevision)
            .put("infoHash", entry.bucketKey.infoHash)
            .put("bindingHash", entry.bucketKey.bindingHash)
            .put("indexHash", entry.bucketKey.indexHash)
            .put("cursor", entry.bucketKey.cursor)
            .put("dueEpochMillis", entry.bucketKey.dueEpochMillis))
        .put("authorityOrigin", entry.authorityOrigin)
        .put("userId", entry.userId)
        .put("applicationId", entry.applicationId)
        .put("informationNumber", entry.informationNumber)
        .put("infoRevision", entry.infoRevision)
        .put("contentHash", entry.contentHash)
        .put("sourceStandard", entry.sourceStandard ?: JSONObject.NULL)
        .put("engineId", entry.engineId ?: JSONObject.NULL)
        .put("presentationProfileId", entry.presentationProfileId ?: JSONObject.NULL)
        .put("profileVersion", entry.profileVersion ?: JSONObject.NULL)
        .put("profileHash", entry.profileHash ?: JSONObject.NULL)
        .put("state", entry.state)
        .put("deliveryToken", entry.deliveryToken ?: JSONObject.NULL)
        .put("retryNo", entry.retryNo)
        .put("retainUntilClicked", entry.retainUntilClicked)
        .put("quietAlertRetryAt", entry.quietAlertRetryAt ?: JSONObject.NULL)
        .put("deliveryAttemptAt", entry.deliveryAttemptAt ?: JSONObject.NULL)
        .put("deliveryRemainingMillis", entry.deliveryRemainingMillis ?: JSONObject.NULL)
        .toString()

    /**
     * Missing required keys or wrong types throw JSONException.
     */
    private fun decode(payload: String): Entry {
        val v = JSONObject(payload)
        // isNull is true for both an absent key and an explicit JSON null, so either becomes a
        // Kotlin null.
        fun text(name: String): String? = if (v.isNull(name)) null else v.getString(name)
        val k = v.getJSONObject("bucketKey")
        return Entry(
            identity = v.getString("identity"),
            eventId = v.getString("eventId"),
            bucketKey = ThreeEndReminderEventIndex.BucketKey(
                k.getString("authorityOrigin"), k.getString("userId"), k.getString("applicationId"),
                k.getString("informationNumber"), k.getInt("infoRevision"), k.getString("infoHash"),
                k.getString("bindingHash"), k.getString("indexHash"), k.getInt("cursor"), k.getLong("dueEpochMillis"),
            ),
            authorityOrigin = v.getString("authorityOrigin"),
            userId = v.getString("userId"),
            applicationId = v.getString("applicationId"),
            informationNumber = v.getString("informationNumber"),
            infoRevision = v.getInt("infoRevision"),
            contentHash = v.getString("contentHash"),
            sourceStandard = text("sourceStandard"),
            engineId = text("engineId"),
            presentationProfileId = text("presentationProfileId"),
            profileVersion = if (v.isNull("profileVersion")) null else v.getInt("profileVersion"),
            profileHash = text("profileHash"),
            state = v.getString("state"),
            deliveryToken = text("deliveryToken"),
            retryNo = v.getInt("retryNo"),
            retainUntilClicked = v.getBoolean("retainUntilClicked"),
            quietAlertRetryAt = text("quietAlertRetryAt"),
            deliveryAttemptAt = text("deliveryAttemptAt"),
            deliveryRemainingMillis = if (v.isNull("deliveryRemainingMillis")) null else v.getLong("deliveryRemainingMillis"),
        )
    }

    private companion object {
        const val SCHEMA_VERSION = 3
        /**
         * Two minutes from deliveryAttemptAt is when releasePending may return a delivering row to
         * scheduled.
         */
        val LEASE: Duration = Duration.ofMinutes(2)
        /**
         * Only these states can be claimed for delivery.
         */
        val CLAIMABLE = setOf("scheduled", "blocked")
        /**
         * These rows survive eviction, expiry marking and retain-terminal cleanup.
         */
        val TERMINAL = setOf("delivered", "acknowledged", "suppressed", "unavailable", "expired")
    }
}
