/*
 * Serializes reminder-state work through ThreeEndReminderStateCoordinator.locked, with most entry
 * points handing the work to a named action object or lambda. It validates a fragmented reminder
 * package series into one authority plus a reminder list deduplicated by event ID, and derives
 * pipe-joined identities and notification IDs from it. It schedules exact alarms with
 * AlarmManager.setAlarmClock at two levels: per-reminder delivery watchdogs and retries on request
 * code 0 with the recovery URI, and a per-bucket alarm plus continuation checkpoint on two fixed
 * request codes. Acknowledgement checks the session binding and index consistency, then cancels
 * alarms, notifications and alerts, advances the bucket cursor and enqueues execution receipts.
 */
package com.zalvato.threeendapp.core

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.zalvato.threeendapp.core.watch.ThreeEndWatchDelivery
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import kotlin.jvm.JvmStatic
import kotlin.math.min
import kotlin.text.Charsets

object ThreeEndEstablishedReminderRuntime {
    /**
     * The bucket alarm and the continuation checkpoint use the same action and data URI, and
     * PendingIntent matching ignores extras, so only these distinct request codes keep the two
     * alarms apart. With a shared code, FLAG_UPDATE_CURRENT would fold them into one PendingIntent
     * and the second setAlarmClock would replace the first.
     */
    private const val BUCKET_REQUEST_CODE = 483_763
    private const val CONTINUATION_REQUEST_CODE = 483_764
    /**
     * Boolean extra set only on the continuation copy of a bucket intent, which is how the
     * receiver can tell it from the bucket alarm itself.
     */
    internal const val EXTRA_CONTINUATION_CHECKPOINT = "continuationCheckpoint"
    /**
     * Added to watchdog and continuation trigger times, so those alarms fire 10 ms after the
     * computed instant rather than exactly on it.
     */
    private const val WATCHDOG_ROUNDING_MILLIS = 10L
    /**
     * Every per-reminder delivery intent uses this URI with request code 0. They therefore all
     * resolve to one PendingIntent, and arming a new watchdog or retry replaces whichever delivery
     * alarm was set before.
     */
    private val RECOVERY_DATA_URI: Uri = Uri.parse("threeend-reminder://recovery/active")
    private val BUCKET_DATA_URI: Uri = Uri.parse("threeend-reminder://bucket/active")
    internal const val MAX_REMINDER_OS_PENDING = 2

    /**
     * Runs index-candidate preparation under the coordinator lock. The optional old and target
     * slot and hash arguments are passed through unchanged and default to null.
     */
    internal fun prepareIndexCandidate(
        appContext: Context,
        packages: List<ThreeEndDataPackage>,
        userId: String,
        applicationId: String,
        transactionId: String,
        packageHash: String,
        oldIndexSlot: Int? = null,
        oldIndexHash: String? = null,
        targetIndexSlot: Int? = null,
    ): ThreeEndReminderEventIndex.PreparedActivation =
        ThreeEndReminderStateCoordinator.locked(
            ThreeEndEstablishedReminderRuntimePrepareIndexCandidate(
                appContext, userId, packages, applicationId, transactionId, packageHash,
                oldIndexSlot, oldIndexHash, targetIndexSlot,
            ),
        )

    /**
     * Resumes a committed index only for the given user and application, returning the prepared
     * outcome or null from the action.
     */
    internal fun resumeCommittedIndex(
        context: Context,
        expectedUserId: String,
        expectedApplicationId: String,
    ): ThreeEndReminderRegistrationOutcome? =
        ThreeEndReminderStateCoordinator.locked(
            ThreeEndEstablishedReminderRuntimeResumeCommittedIndex(context, expectedUserId, expectedApplicationId),
        )

    /**
     * Overload that resumes against the currently bound session and discards any result.
     */
    internal fun resumeCommittedIndex(context: Context) {
        ThreeEndReminderStateCoordinator.locked(ThreeEndEstablishedReminderRuntimeResumeBoundCommittedIndex(context))
    }

    internal fun registerCurrentActiveBucket(context: Context): ThreeEndReminderRegistrationOutcome =
        ThreeEndReminderStateCoordinator.locked(ThreeEndEstablishedReminderRuntimeRegisterCurrentActiveBucket(context))

    /**
     * Runs under the lock so the committed index is resumed before the activation record's journal
     * is cleared.
     */
    internal fun resumeCommittedIndexBeforeJournalClear(
        context: Context,
        record: ThreeEndReminderActivationRecord,
    ): ThreeEndReminderRegistrationOutcome =
        ThreeEndReminderStateCoordinator.locked(ResumeCommittedIndexBeforeJournalClearAction(context, record))

    fun clearAll(context: Context) =
        ThreeEndReminderStateCoordinator.locked(ClearAllAction(context))

    /**
     * This returns Nothing? so it can serve as an elvis fallback; the value is always null.
     */
    fun cancelPendingAndRetainTerminal(context: Context): Nothing? =
        ThreeEndReminderStateCoordinator.locked(CancelPendingAndRetainTerminalAction(context))

    /**
     * Each rejection path returns silently without throwing, so a stale or mismatched stop request
     * simply has no effect. A non-blank presentationId selects the presentation path; otherwise
     * the legacy event-index path runs.
     */
    @JvmStatic
    internal fun acknowledgeExact(
        context: Context,
        request: ThreeEndReminderStopRequest,
    ) {
        ThreeEndReminderStateCoordinator.locked {
            // No authority binding means no session to acknowledge against; the request is
            // dropped.
            val binding = ThreeEndSessionStore(context).authorityBinding() ?: return@locked
            if (binding.origin != request.bucketKey.authorityOrigin || binding.userId != request.bucketKey.userId) {
                return@locked
            }
            if (request.presentationId.isNotBlank()) {
                val presentation =
                    ThreeEndReminderActivePresentationStore(context)
                        .read(request.presentationId, request.presentationHash)
                        ?: return@locked
                if (!presentationMatchesRequest(request, presentation)) return@locked
                // first() cannot throw here because presentationMatchesRequest has already
                // required a non-empty request list.
                val bindingPresentation = presentation.requests.first().bucketKey
                if (binding.origin != bindingPresentation.authorityOrigin || binding.userId != bindingPresentation.userId) {
                    return@locked
                }
                // The stored slot hash must still equal the package hash captured in the
                // presentation, so a presentation built from a package that has since been
                // replaced is not acknowledged.
                if (ThreeEndReminderSeriesStore(context).slotHash(
                        presentation.authority.packageSlot,
                    ) != presentation.authority.packageHash
                ) {
                    return@locked
                }
                if (!ThreeEndReminderEventIndex(context).validatesPresentationGeneration(presentation)) return@locked
                val terminalization =
                    ThreeEndReminderActivePresentationStore(context).terminalize(
                        presentation,
                        ThreeEndReminderActivePresentationStore.TerminalOutcome.ACKNOWLEDGED,
                    )
                // If terminalization did not cover every presented request, nothing is cancelled
                // or receipted.
                if (terminalization.entries.size != presentation.requests.size) return@locked
                // Order matters: pending alarms and notifications are cleared first, receipts are
                // enqueued next, and the direct continuation is then registered. Completion is
                // recorded only when the receipts are durable; otherwise the continuation stays
                // incomplete in the store.
                terminalization.entries.forEach { cancelPending(context, it) }
                val receiptDurable = enqueueAcknowledgementReceipts(context, terminalization)
                val store = ThreeEndReminderActivePresentationStore(context)
                val directPort = ThreeEndReminderAndroidRegistrationPort(context)
                val directRegistration = directPort.continueAfterTerminal(terminalization)
                if (receiptDurable) {
                    store.completeTerminalContinuationIfDurable(terminalization, directRegistration)
                }
                return@locked
            }
            // The legacy path finds the reminder through the event index using the current boot
            // count. Each step below rejects without side effects until the ledger closes the
            // entry.
            val match =
                ThreeEndReminderEventIndex(context).lookupStop(
                    request.bucketKey,
                    request.eventId,
                    currentBootCount(context),
                ) ?: return@locked
            if (!ThreeEndSessionStore(context).admitsReminderPackageLease(binding, match.authority)) {
                return@locked
            }
            val reminder = match.reminder
            // A reminder counts as legacy only when all five provenance fields are null. The
            // request must report the same legacy flag, or it is rejected.
            val legacyProvenance =
                reminder.sourceStandard == null &&
                    reminder.engineId == null &&
                    reminder.presentationProfileId == null &&
                    reminder.profileVersion == null &&
                    reminder.profileHash == null
            // Content hashes are compared case-insensitively by sameHash, not with ==.
            if (!reminder.contentHash.sameHash(request.contentHash) ||
                request.legacyProvenance != legacyProvenance
            ) {
                return@locked
            }
            // Non-legacy reminders must match every provenance field. A null profileHash on the
            // indexed reminder makes the ?.sameHash test fail, so such requests are always
            // rejected.
            if (!legacyProvenance &&
                (
                    reminder.sourceStandard != request.sourceStandard ||
                        reminder.engineId != request.engineId ||
                        reminder.presentationProfileId != request.presentationProfileId ||
                        reminder.profileVersion != request.profileVersion ||
                        reminder.profileHash?.sameHash(request.profileHash) != true
                )
            ) {
                return@locked
            }
            val identity = identity(request.bucketKey.authorityOrigin, reminder)
            // The ledger returns the closed entry only when it accepts this exact event and
            // delivery token for the bucket; null ends the acknowledgement with nothing else
            // touched.
            val closed =
                ThreeEndEstablishedReminderLedger(context).acknowledgeExact(
                    request.bucketKey,
                    identity,
                    request.eventId,
                    request.deliveryToken,
                    request.bucketKey.authorityOrigin,
                    request.bucketKey.userId,
                    request.bucketKey.applicationId,
                    request.bucketKey.informationNumber,
                    request.bucketKey.infoRevision,
                ) ?: return@locked
            // Cleanup and the cursor advance happen after the ledger close. The receipt carries
            // the packageId from the indexed reminder rather than the one in the request.
            cancelPending(context, closed)
            ThreeEndA1AlertService.stop(context, identity)
            context.getSystemService(NotificationManager::class.java)?.cancel(notificationId(identity))
            advanceCursorAndRegister(context, request.bucketKey)
            ThreeEndReminderExecutionReceiptDispatcher.enqueueAcknowledged(
                context,
                request.copy(packageId = reminder.packageId),
                match.estimatedServerNow,
            )
        }
    }

    /**
     * Lock-wrapped query; a null result comes from the action when no matching current delivery is
     * found.
     */
    internal fun currentDeliveryRemainingMillis(
        context: Context,
        ownerKey: String,
        deliveryToken: String,
        request: ThreeEndReminderStopRequest,
    ): Long? =
        ThreeEndReminderStateCoordinator.locked(
            ThreeEndEstablishedReminderRuntimeCurrentDeliveryRemainingMillis(context, request, ownerKey, deliveryToken),
        )

    /**
     * Records the triggered effect for the request under the coordinator lock.
     */
    internal fun recordTriggeredEffect(
        context: Context,
        request: ThreeEndReminderStopRequest,
    ) {
        ThreeEndReminderStateCoordinator.locked(ThreeEndEstablishedReminderRuntimeRecordTriggeredEffect(context, request))
    }

    internal fun completePresentation(
        context: Context,
        ownerKey: String,
        deliveryToken: String,
    ) {
        ThreeEndReminderStateCoordinator.locked(CompletePresentationAction(context, ownerKey, deliveryToken))
    }

    /**
     * Batch completion and unavailability marking both run under the lock so they do not
     * interleave with acknowledgement or registration.
     */
    internal fun completePresentationBatch(
        context: Context,
        request: ThreeEndReminderStopRequest,
    ) {
        ThreeEndReminderStateCoordinator.locked(CompletePresentationBatchAction(request, context))
    }

    internal fun markPresentationUnavailableBatch(
        context: Context,
        request: ThreeEndReminderStopRequest,
    ) {
        ThreeEndReminderStateCoordinator.locked(ThreeEndEstablishedReminderRuntimeMarkPresentationUnavailableBatch(request, context))
    }

    /**
     * Returns true when no receipts are needed, meaning the outcome is not ACKNOWLEDGED. It
     * returns false when there is no bucket key or the bucket lookup throws or misses. all stops
     * at the first false: with three requests where the second enqueue fails, the third is never
     * attempted and the result is false.
     */
    internal fun enqueueAcknowledgementReceipts(
        context: Context,
        terminalization: ThreeEndReminderActivePresentationStore.TerminalizationResult,
    ): Boolean {
        if (terminalization.outcome != ThreeEndReminderActivePresentationStore.TerminalOutcome.ACKNOWLEDGED) return true
        val bucket = terminalization.presentation.requests.firstOrNull()?.bucketKey ?: return false
        val match = runCatching {
            ThreeEndReminderEventIndex(context).lookupExactBucket(bucket, currentBootCount(context))
        }.getOrNull() ?: return false
        return terminalization.presentation.requests.all { request ->
            ThreeEndReminderExecutionReceiptDispatcher.enqueueAcknowledged(
                context, request, match.estimatedServerNow,
            )
        }
    }

    /**
     * Replays a journalled direct terminal step. The ledger marking is done at most once, because
     * markLedgerTerminal persists that it happened, so a rerun after a crash skips straight to the
     * cursor advance.
     */
    internal fun resumeDirectTerminalContinuation(context: Context) {
        val store = ThreeEndReminderDirectTerminalContinuation(context)
        var record = store.read() ?: return
        val ledger = ThreeEndEstablishedReminderLedger(context)
        if (!record.ledgerTerminal) {
            // An empty result from the ledger throws IllegalArgumentException with this message
            // and leaves the journal record untouched.
            require(ledger.markBucketDeliveringTerminal(record.key, record.suppressed).isNotEmpty()) {
                "reminder_direct_terminal_ledger_incomplete"
            }
            record = store.markLedgerTerminal(record)
        }
        val outcome = advanceCursorAndRegister(context, record.key)
        // The journal is cleared only when the registration outcome allows it; a failed clear
        // throws.
        if (outcome.canClearJournal) require(store.clear(record))
    }

    /**
     * Stricter than presentationMatchesRequest: it also requires a bound session whose lease
     * admits the indexed bucket, and every presented request must still exist in the index with
     * matching content and provenance.
     */
    internal fun presentationMatchesRequestAndIndex(
        context: Context,
        request: ThreeEndReminderStopRequest,
        presentation: ThreeEndReminderActivePresentation,
    ): Boolean {
        if (!presentationMatchesRequest(request, presentation)) return false
        val bootCount = currentBootCount(context)
        val binding = ThreeEndSessionStore(context).authorityBinding() ?: return false
        val match =
            ThreeEndReminderEventIndex(context).lookupExactBucket(request.bucketKey, bootCount)
                ?: return false
        if (!ThreeEndSessionStore(context).admitsReminderPackageLease(binding, match.authority)) return false
        // If the index held duplicate event IDs, associateBy would keep the last one.
        val indexed = match.reminders.associateBy { it.eventId }
        return presentation.requests.all { presented ->
            val reminder = indexed[presented.eventId] ?: return@all false
            val legacy =
                reminder.sourceStandard == null &&
                    reminder.engineId == null &&
                    reminder.presentationProfileId == null &&
                    reminder.profileVersion == null &&
                    reminder.profileHash == null
            // These comparisons use plain ==, so hashes here must match case exactly, unlike the
            // sameHash checks in acknowledgeExact. Because && binds tighter than ||, the
            // parenthesised group reads as legacy OR all provenance fields equal.
            presented.contentHash == reminder.contentHash &&
                presented.legacyProvenance == legacy &&
                (
                    legacy || presented.sourceStandard == reminder.sourceStandard &&
                        presented.engineId == reminder.engineId &&
                        presented.presentationProfileId == reminder.presentationProfileId &&
                        presented.profileVersion == reminder.profileVersion?.takeIf { presented.profileVersion == it } &&
                        presented.profileHash == reminder.profileHash
                )
        }
    }

    /**
     * Only the first presented request is compared field by field with the stop request; the
     * remaining requests only need the same bucket key. All comparisons are exact, including the
     * hashes.
     */
    internal fun presentationMatchesRequest(
        request: ThreeEndReminderStopRequest,
        presentation: ThreeEndReminderActivePresentation,
    ): Boolean =
        presentation.requests.isNotEmpty() &&
            presentation.requests.none { it.bucketKey != request.bucketKey } &&
            presentation.requests.first().let {
                it.eventId == request.eventId &&
                    it.deliveryToken == request.deliveryToken &&
                    it.contentHash == request.contentHash &&
                    it.legacyProvenance == request.legacyProvenance &&
                    it.sourceStandard == request.sourceStandard &&
                    it.engineId == request.engineId &&
                    it.presentationProfileId == request.presentationProfileId &&
                    it.profileVersion == request.profileVersion &&
                    it.profileHash == request.profileHash
            }

    internal fun retryPresentation(
        context: Context,
        ownerKey: String,
        deliveryToken: String,
    ) {
        ThreeEndReminderStateCoordinator.locked(RetryPresentationAction(context, ownerKey, deliveryToken))
    }

    /**
     * The ledger decides whether the delivery is blocked. Pending alarms and notifications are
     * cancelled only when markBlocked reports a change and the entry can still be read.
     */
    internal fun blockDelivery(
        context: Context,
        ownerKey: String,
        deliveryToken: String,
    ) {
        val ledger = ThreeEndEstablishedReminderLedger(context)
        if (ledger.markBlocked(ownerKey, deliveryToken)) {
            ledger.entry(ownerKey)?.let { cancelPending(context, it) }
        }
    }

    /**
     * Returns the series authority plus reminders in fragment order, keeping only the first
     * occurrence of each event ID.
     */
    internal fun validateReminderSeries(
        dataPackages: List<ThreeEndDataPackage>,
        expectedUserId: String,
        expectedApplicationId: String,
        allowLegacyProvenance: Boolean = false,
    ): ValidatedReminderSeries {
        val reminders = mutableListOf<ThreeEndEstablishedReminder>()
        val authority =
            scanValidatedSeriesInFragmentOrder(
                dataPackages = dataPackages,
                expectedUserId = expectedUserId,
                expectedApplicationId = expectedApplicationId,
                allowLegacyProvenance = allowLegacyProvenance,
                onReminder = { reminders += it },
            )
        return ValidatedReminderSeries(authority, reminders)
    }

    internal data class ValidatedReminderSeries(
        val authority: ThreeEndAPackageAuthority,
        val reminders: List<ThreeEndEstablishedReminder>,
    )

    /**
     * Preconditions are 1 to 32 fragments, each with binding data. The first fragment's validated
     * authority becomes the series authority, and each later fragment must match it on eight
     * fields. Permission level, generatedAt and validUntil must equal the previous fragment's
     * values, which chains them to the first. Any failed require throws IllegalArgumentException
     * carrying the quoted code.
     */
    private fun scanValidatedSeriesInFragmentOrder(
        dataPackages: List<ThreeEndDataPackage>,
        expectedUserId: String,
        expectedApplicationId: String,
        allowLegacyProvenance: Boolean = false,
        onReminder: (ThreeEndEstablishedReminder) -> Unit,
    ): ThreeEndAPackageAuthority {
        require(dataPackages.isNotEmpty()) { "established_reminder_series_empty" }
        require(dataPackages.size <= 32) {
            "established_reminder_series_fragment_count_invalid"
        }
        var authority: ThreeEndAPackageAuthority? = null
        var permissionLevel: String? = null
        var generatedAt: String? = null
        var validUntil: String? = null
        var legacySeries: Boolean? = null
        val encounteredContentHashesByEventId = mutableMapOf<String, String>()
        dataPackages.forEach { dataPackage ->
            val bindingRaw = requireNotNull(dataPackage.bindingRaw) {
                "established_reminder_package_binding_required"
            }
            val fragmentAuthority = ThreeEndAPackageAuthorityValidator.validate(dataPackage.raw, bindingRaw, expectedUserId)
            require(fragmentAuthority.applicationId == expectedApplicationId) {
                "established_reminder_application_mismatch"
            }
            ThreeEndDataPackageLane.REMINDER.validatePayload(dataPackage)
            authority?.let { series ->
                require(
                    fragmentAuthority.userId == series.userId &&
                        fragmentAuthority.applicationId == series.applicationId &&
                        fragmentAuthority.informationNumber == series.informationNumber &&
                        fragmentAuthority.infoRevision == series.infoRevision &&
                        fragmentAuthority.infoHash.sameHash(series.infoHash) &&
                        fragmentAuthority.infoSchemaVersion == series.infoSchemaVersion &&
                        fragmentAuthority.infoSchemaHash.sameHash(series.infoSchemaHash) &&
                        fragmentAuthority.dataVersion == series.dataVersion,
                ) { "established_reminder_series_binding_mismatch" }
            } ?: run { authority = fragmentAuthority }
            permissionLevel?.let {
                require(it == dataPackage.permissionLevel) { "established_reminder_series_permission_mismatch" }
            }
            generatedAt?.let {
                require(it == dataPackage.generatedAt) { "established_reminder_series_time_mismatch" }
            }
            validUntil?.let {
                require(it == dataPackage.validUntil) { "established_reminder_series_time_mismatch" }
            }
            permissionLevel = dataPackage.permissionLevel
            generatedAt = dataPackage.generatedAt
            validUntil = dataPackage.validUntil
            val reminders =
                if (allowLegacyProvenance) {
                    ThreeEndEstablishedReminderValidator.validateLegacyCompatible(
                        dataPackage = dataPackage,
                        expectedUserId = expectedUserId,
                        expectedApplicationId = expectedApplicationId,
                    )
                } else {
                    ThreeEndEstablishedReminderValidator.validate(dataPackage, expectedUserId, expectedApplicationId)
                }
            // Provenance for series consistency is judged by sourceStandard alone. One legacy
            // reminder among non-legacy ones throws.
            reminders.forEach { reminder ->
                val reminderLegacy = reminder.sourceStandard == null
                legacySeries?.let {
                    require(it == reminderLegacy) {
                        "established_reminder_series_mixed_provenance_forbidden"
                    }
                } ?: run { legacySeries = reminderLegacy }
                // putIfAbsent returns the earlier hash for a repeated event ID. Example: fragment
                // A has e1/h1 and e2/ab, fragment B has e2/AB and e3/h3. The second e2 compares
                // equal under sameHash and is skipped, so onReminder sees e1, e2 and e3.
                val previousContentHash =
                    encounteredContentHashesByEventId.putIfAbsent(
                        reminder.eventId,
                        reminder.contentHash,
                    )
                if (previousContentHash == null) {
                    onReminder(reminder)
                } else require(previousContentHash.sameHash(reminder.contentHash)) {
                    "established_reminder_series_event_conflict"
                }
            }
        }
        /**
         * The 8,192 distinct-event limit is checked only after all fragments are scanned, so
         * onReminder has already run for every reminder before this can throw.
         */
        require(encounteredContentHashesByEventId.size <= 8_192) {
            "established_reminder_series_capacity_invalid"
        }
        return requireNotNull(authority) { "established_reminder_series_empty" }
    }

    /**
     * Runs the same full validation but ignores the reminders, with legacy provenance never
     * allowed.
     */
    internal fun validatedReminderPackageAuthority(
        dataPackages: List<ThreeEndDataPackage>,
        expectedUserId: String,
        expectedApplicationId: String,
    ): ThreeEndAPackageAuthority {
        return scanValidatedSeriesInFragmentOrder(
            dataPackages = dataPackages,
            expectedUserId = expectedUserId,
            expectedApplicationId = expectedApplicationId,
        ) { }
    }

    private fun samePackageSet(left: List<ThreeEndDataPackage>, right: List<ThreeEndDataPackage>): Boolean =
        left.size == right.size && left.indices.all { index ->
            val first = left[index]
            val second = right[index]
            first.packageId == second.packageId && first.contentHash.sameHash(second.contentHash)
        }

    internal fun identity(
        authorityOrigin: String,
        reminder: ThreeEndEstablishedReminder,
    ): String =
        identity(
            authorityOrigin,
            reminder.userId,
            reminder.applicationId,
            reminder.informationNumber,
            reminder.infoRevision,
            reminder.eventId,
        )

    /**
     * Example: with canonical origin O, user u, app a, information n, revision 3 and event e, the
     * result is "O|u|a|n|3|e". The origin is canonicalised first, so different spellings of one
     * origin yield the same identity.
     */
    internal fun identity(
        authorityOrigin: String,
        userId: String,
        applicationId: String,
        informationNumber: String,
        infoRevision: Int,
        eventId: String,
    ): String =
        listOf(
            ThreeEndAuthorityOrigin.canonical(authorityOrigin),
            userId,
            applicationId,
            informationNumber,
            infoRevision,
            eventId,
        ).joinToString("|")

    /**
     * Uses String.hashCode and maps 0 to 1, so the result is never 0.
     */
    internal fun notificationId(identity: String): Int {
        val hash = identity.hashCode()
        return if (hash == 0) 1 else hash
    }

    /**
     * deliveryIntent always sets eventId, so intents it builds never pass this test. Only an
     * intent with this action and URI but no eventId counts as a continuation checkpoint.
     */
    internal fun isContinuationCheckpoint(intent: Intent): Boolean =
        intent.action == "com.zalvato.threeendapp.action.DELIVER_ESTABLISHED_REMINDER" &&
            intent.data == RECOVERY_DATA_URI &&
            intent.getStringExtra("eventId") == null

    /**
     * Returns false when there is no AlarmManager, exact alarms are denied on Android 12 and
     * later, or setAlarmClock throws SecurityException. The delay comes from the server clock and
     * is applied to the local wall clock.
     */
    internal fun armDeliveryWatchdog(
        context: Context,
        authorityOrigin: String,
        reminder: ThreeEndEstablishedReminder,
        serverNow: OffsetDateTime,
        leaseUntil: OffsetDateTime,
    ): Boolean {
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) return false
        val intent =
            deliveryIntent(context, authorityOrigin, reminder)
        val pending =
            PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        // Example: serverNow 12:00:00 and leaseUntil 12:00:30 give 30,000 ms, so the alarm is set
        // for now + 30,010. A lease already past gives 0, so the alarm is set for now + 10.
        val delay =
            Duration
                .between(serverNow.toInstant(), leaseUntil.toInstant())
                .toMillis()
                .coerceAtLeast(0L)
        return try {
            alarmManager.setAlarmClock(
                AlarmManager.AlarmClockInfo(
                    System.currentTimeMillis() + delay + WATCHDOG_ROUNDING_MILLIS,
                    ThreeEndReminderNotification.alarmClockPendingIntent(context),
                ),
                pending,
            )
            true
        } catch (e: SecurityException) {
            false
        }
    }

    internal fun scheduleRetry(
        context: Context,
        authorityOrigin: String,
        reminder: ThreeEndEstablishedReminder,
        serverNow: OffsetDateTime,
        failedToken: String,
    ): Boolean {
        val ledger = ThreeEndEstablishedReminderLedger(context)
        val entry = ledger.entry(identity(authorityOrigin, reminder)) ?: return false
        // Retries only the same failed delivery: the entry must still be delivering under the
        // failed token.
        if (entry.state != "delivering" || entry.deliveryToken != failedToken) return false
        val remaining =
            Duration
                .between(serverNow.toInstant(), reminder.targetAt.toInstant())
                .toMillis()
        if (remaining <= 0) return false
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) return false
        // Backoff by attempt number is 2 s, then 5 s, then 15 s for every later attempt, capped by
        // the time left to targetAt. Example: entry.retryNo 0 gives retryNo 1 and 2,000 ms; with
        // 1,200 ms remaining the alarm fires in 1,200 ms.
        val retryNo = entry.retryNo + 1
        val configured =
            when (retryNo) {
                1 -> 2_000L
                2 -> 5_000L
                else -> 15_000L
            }
        val pending =
            PendingIntent.getBroadcast(
                context,
                0,
                deliveryIntent(context, authorityOrigin, reminder),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        return try {
            alarmManager.setAlarmClock(
                AlarmManager.AlarmClockInfo(
                    System.currentTimeMillis() + min(configured, remaining),
                    ThreeEndReminderNotification.alarmClockPendingIntent(context),
                ),
                pending,
            )
            val persisted =
                ledger.markRetryScheduled(
                    reminder,
                    identity(authorityOrigin, reminder),
                    currentBootCount(context),
                    failedToken,
                    retryNo,
                )
            // If the ledger rejects the retry record, the just-set alarm is cancelled so no retry
            // alarm exists without a ledger record. The PendingIntent object itself is left in
            // place.
            if (!persisted) alarmManager.cancel(pending)
            persisted
        } catch (e: SecurityException) {
            false
        }
    }

    /**
     * registerUnchanged defaults to false and is passed to the action unchanged.
     */
    internal fun advanceCursorAndRegister(
        context: Context,
        expectedKey: ThreeEndReminderEventIndex.BucketKey,
        registerUnchanged: Boolean = false,
    ): ThreeEndReminderRegistrationOutcome =
        ThreeEndReminderStateCoordinator.locked(AdvanceCursorAndRegisterAction(context, expectedKey, registerUnchanged))

    /**
     * A null bucket means nothing is left to schedule, so every bucket, continuation and delivery
     * alarm is cancelled first.
     */
    internal fun registerRestoredBucket(context: Context, bucket: ThreeEndReminderEventIndex.BucketMatch?): ThreeEndReminderRegistrationOutcome {
        if (bucket == null) {
            cancelBucketAlarm(context)
            return ThreeEndReminderRegistrationOutcome.NO_FUTURE_BUCKET
        }
        return registerBucket(context, bucket)
    }

    /**
     * Checks run in a fixed order, and each failure returns its own outcome before any ledger or
     * alarm change: binding, origin, user and lease, AlarmManager, then exact-alarm permission.
     */
    internal fun registerBucket(context: Context, bucket: ThreeEndReminderEventIndex.BucketMatch): ThreeEndReminderRegistrationOutcome {
        val sessionStore = ThreeEndSessionStore(context)
        val binding = sessionStore.authorityBinding() ?: return ThreeEndReminderRegistrationOutcome.NO_BINDING
        if (binding.origin != bucket.key.authorityOrigin || binding.userId != bucket.key.userId ||
            !sessionStore.admitsReminderPackageLease(binding, bucket.authority)
        ) {
            return ThreeEndReminderRegistrationOutcome.LEASE_INVALID
        }
        val alarmManager =
            context.getSystemService(AlarmManager::class.java)
                ?: return ThreeEndReminderRegistrationOutcome.NO_ALARM_MANAGER
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            return ThreeEndReminderRegistrationOutcome.EXACT_PERMISSION_DENIED
        }
        val bootCount = currentBootCount(context)
        val ledger = ThreeEndEstablishedReminderLedger(context)
        // Only reminders whose effect window ends after the estimated server time enter the ledger
        // batch. The ledger is written before any alarm is set, and the failure branches below
        // only cancel the two PendingIntents.
        val scheduled =
            ledger.scheduleBucketBatch(
                bucket.key,
                bucket.key.authorityOrigin,
                bucket.reminders.filter { it.effectUntil.isAfter(bucket.estimatedServerNow) },
                bootCount,
                bucket.estimatedServerNow,
            )
        // Entries the ledger evicted lose their pending delivery alarms, notification and alert.
        scheduled.evicted.forEach { evicted ->
            cancelPending(context, evicted)
            context.getSystemService(NotificationManager::class.java)?.cancel(notificationId(evicted.identity))
            ThreeEndA1AlertService.stop(context, evicted.identity)
        }
        val intent =
            bucketIntent(context, bucket.key)
        val pending =
            PendingIntent.getBroadcast(
                context,
                BUCKET_REQUEST_CODE,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        // Delay from the estimated server time to the bucket due time, clamped to 0 and added to
        // the local wall clock below.
        val delay =
            Duration
                .between(bucket.estimatedServerNow.toInstant(), Instant.ofEpochMilli(bucket.key.dueEpochMillis))
                .toMillis()
                .coerceAtLeast(0L)
        val continuationIntent =
            bucketIntent(context, bucket.key)
                .putExtra(EXTRA_CONTINUATION_CHECKPOINT, true)
        val continuationPending =
            PendingIntent.getBroadcast(
                context,
                CONTINUATION_REQUEST_CODE,
                continuationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        try {
            val targetAt = System.currentTimeMillis() + delay
            // maxOf throws on an empty reminder list; that lands in the Throwable branch and
            // yields OS_FAILURE.
            val continuationDue = bucket.reminders.maxOf { it.effectUntil.toInstant().toEpochMilli() }
            val nextContinuationDue =
                runCatching {
                    ThreeEndReminderEventIndex(context)
                        .followingBucketDueEpochMillis(bucket.key)
                }.getOrNull()
            val targetDue = bucket.key.dueEpochMillis
            val plannedContinuationDue =
                ThreeEndReminderSupersedePolicy.continuationDueEpochMillis(
                    currentDueEpochMillis = targetDue,
                    maxEffectUntilEpochMillis = continuationDue,
                    nextBucketDueEpochMillis = nextContinuationDue,
                )
            // The continuation is never earlier than the bucket alarm. Example: server now 1,000
            // and due 6,000 give delay 5,000. A planned continuation at 20,000 gives 19,000 ms and
            // now + 19,010, while a planned 4,000 would be raised to 5,000.
            val continuationMillis =
                (plannedContinuationDue -
                    bucket.estimatedServerNow.toInstant().toEpochMilli())
                    .coerceAtLeast(delay)
            val continuationAt =
                System.currentTimeMillis() + continuationMillis + WATCHDOG_ROUNDING_MILLIS
            ThreeEndReminderRollingAlarmScheduler(
                port = ThreeEndEstablishedReminderRuntimeRegisterBucket(alarmManager, context, pending, continuationPending),
            ).register(
                ThreeEndReminderRollingAlarmWindow(
                    currentBucketAtMillis = targetAt,
                    continuationAtMillis = continuationAt,
                ),
            )
        } catch (e: SecurityException) {
            pending.cancel()
            continuationPending.cancel()
            return ThreeEndReminderRegistrationOutcome.SECURITY_EXCEPTION
        } catch (e: Throwable) {
            pending.cancel()
            continuationPending.cancel()
            return ThreeEndReminderRegistrationOutcome.OS_FAILURE
        }
        // Re-reads the accepted bucket and enqueues a "scheduled" receipt for each reminder whose
        // alarmAt is not before the estimated server time. Null provenance fields become empty
        // strings or 0, and the legacy flag follows sourceStandard. Any failure in this block is
        // swallowed.
        runCatching {
            val accepted = ThreeEndReminderEventIndex(context).lookupExactBucket(bucket.key, bootCount)
            accepted?.reminders?.forEach { reminder ->
                if (!accepted.estimatedServerNow.isAfter(reminder.alarmAt)) {
                    ThreeEndReminderExecutionReceiptDispatcher.enqueueObserved(
                        context,
                        ThreeEndReminderStopRequest(
                            eventId = reminder.eventId,
                            deliveryToken = "registration",
                            contentHash = reminder.contentHash,
                            sourceStandard = reminder.sourceStandard ?: "",
                            engineId = reminder.engineId ?: "",
                            presentationProfileId = reminder.presentationProfileId ?: "",
                            profileVersion = reminder.profileVersion ?: 0,
                            profileHash = reminder.profileHash ?: "",
                            bucketKey = bucket.key,
                            legacyProvenance = reminder.sourceStandard == null,
                            packageId = reminder.packageId,
                        ),
                        "scheduled",
                        accepted.estimatedServerNow,
                        reminder.alarmAt,
                        reminder.targetAt,
                        reminder.effectUntil,
                    )
                }
            }
        }
        // 登记成功后，把这一桶的提醒投递给手表（best-effort：任何失败都静默，不影响本地闹钟登记）。
        runCatching {
            // Sound and vibration for the watch come from the device presentation plan, so a
            // failing preference read is also absorbed by runCatching.
            val watchSetting = ThreeEndReminderDevicePreferences(context).presentationPlan()
            ThreeEndWatchDelivery.onBucketRegistered(
                context,
                ThreeEndWatchDelivery.armItem(
                    userId = bucket.key.userId,
                    dueEpochMillis = bucket.key.dueEpochMillis,
                    estimatedServerNow = bucket.estimatedServerNow,
                    reminders = bucket.reminders,
                    sound = watchSetting.sound,
                    vibration = watchSetting.vibration,
                ),
            )
        }
        // REGISTERED depends only on the alarm registration succeeding, not on receipts or watch
        // delivery.
        return ThreeEndReminderRegistrationOutcome.REGISTERED
    }

    /**
     * The bucket key travels only in extras, which PendingIntent matching ignores. Every bucket
     * therefore shares one PendingIntent per request code, and FLAG_UPDATE_CURRENT overwrites the
     * extras with the newest bucket's key.
     */
    private fun bucketIntent(
        context: Context,
        key: ThreeEndReminderEventIndex.BucketKey,
    ) = Intent(context, ThreeEndEstablishedReminderReceiver::class.java)
        .setAction("com.zalvato.threeendapp.action.DELIVER_ESTABLISHED_REMINDER_BUCKET")
        .setData(BUCKET_DATA_URI)
        .putExtra("authorityOrigin", key.authorityOrigin)
        .putExtra("userId", key.userId)
        .putExtra("applicationId", key.applicationId)
        .putExtra("informationNumber", key.informationNumber)
        .putExtra("infoRevision", key.infoRevision)
        .putExtra("infoHash", key.infoHash)
        .putExtra("bindingHash", key.bindingHash)
        .putExtra("indexHash", key.indexHash)
        .putExtra("bucketCursor", key.cursor)
        .putExtra("bucketDueEpochMillis", key.dueEpochMillis)

    /**
     * FLAG_NO_CREATE returns null when no matching PendingIntent exists, so cancellation never
     * creates one. Intents without extras still match because extras are ignored.
     */
    internal fun cancelBucketAlarm(context: Context) {
        val intent =
            Intent(context, ThreeEndEstablishedReminderReceiver::class.java)
                .setAction("com.zalvato.threeendapp.action.DELIVER_ESTABLISHED_REMINDER_BUCKET")
                .setData(BUCKET_DATA_URI)
        PendingIntent
            .getBroadcast(
                context,
                BUCKET_REQUEST_CODE,
                intent,
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
            )?.let {
                context.getSystemService(AlarmManager::class.java)?.cancel(it)
                it.cancel()
            }
        // 续期检查点可能登记在桶意图或恢复意图上，两者都要取消
        listOf(
            intent,
            Intent(context, ThreeEndEstablishedReminderReceiver::class.java)
                .setAction("com.zalvato.threeendapp.action.DELIVER_ESTABLISHED_REMINDER")
                .setData(RECOVERY_DATA_URI),
        ).forEach { continuationIntent ->
            PendingIntent
                .getBroadcast(
                    context,
                    CONTINUATION_REQUEST_CODE,
                    continuationIntent,
                    PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
                )?.let {
                    context.getSystemService(AlarmManager::class.java)?.cancel(it)
                    it.cancel()
                }
        }
        // Request code 0 on the recovery intent is the same PendingIntent that deliveryIntent
        // alarms use, so this also cancels any armed delivery watchdog or retry.
        PendingIntent
            .getBroadcast(
                context,
                0,
                Intent(context, ThreeEndEstablishedReminderReceiver::class.java)
                    .setAction("com.zalvato.threeendapp.action.DELIVER_ESTABLISHED_REMINDER")
                    .setData(RECOVERY_DATA_URI),
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
            )?.let {
                context.getSystemService(AlarmManager::class.java)?.cancel(it)
                it.cancel()
            }
    }

    /**
     * Carries the reminder's identity fields and content hash as extras. Since only action, data
     * and request code 0 define the PendingIntent, each new delivery intent replaces the previous
     * one.
     */
    private fun deliveryIntent(
        context: Context,
        authorityOrigin: String,
        reminder: ThreeEndEstablishedReminder,
    ) = Intent(context, ThreeEndEstablishedReminderReceiver::class.java)
        .setAction("com.zalvato.threeendapp.action.DELIVER_ESTABLISHED_REMINDER")
        .setData(RECOVERY_DATA_URI)
        .putExtra("authorityOrigin", authorityOrigin)
        .putExtra("eventId", reminder.eventId)
        .putExtra("userId", reminder.userId)
        .putExtra("applicationId", reminder.applicationId)
        .putExtra("informationNumber", reminder.informationNumber)
        .putExtra("infoRevision", reminder.infoRevision)
        .putExtra("infoHash", reminder.infoHash)
        .putExtra("reminderContentHash", reminder.contentHash)

    /**
     * Each data URI recorded on the ledger entry is looked up with FLAG_NO_CREATE; absent ones are
     * skipped, present ones have their alarm and PendingIntent cancelled. Every notification
     * identity then has its notification and alert stopped.
     */
    internal fun cancelPending(
        context: Context,
        entry: ThreeEndEstablishedReminderLedger.Entry,
    ) {
        entry.dataUris().forEach { dataUri ->
            val intent =
                Intent(context, ThreeEndEstablishedReminderReceiver::class.java)
                    .setAction("com.zalvato.threeendapp.action.DELIVER_ESTABLISHED_REMINDER")
                    .setData(dataUri)
            val pending =
                PendingIntent.getBroadcast(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
                ) ?: return@forEach
            context.getSystemService(AlarmManager::class.java)?.cancel(pending)
            pending.cancel()
        }
        entry.notificationIdentities().forEach { notificationIdentity ->
            context.getSystemService(NotificationManager::class.java)?.cancel(notificationId(notificationIdentity))
            ThreeEndA1AlertService.stop(context, notificationIdentity)
        }
    }

    /**
     * Returns -1 when the boot count setting is missing or reading it throws, so callers compare
     * against -1 rather than failing.
     */
    internal fun currentBootCount(context: Context): Int =
        runCatching {
            Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)
        }.getOrDefault(-1)

    /**
     * Both strings are lowercased with the locale-independent lowercase() and encoded as US-ASCII,
     * then compared with MessageDigest.isEqual. Hex hashes that differ only in letter case are
     * therefore equal.
     */
    private fun String.sameHash(other: String): Boolean =
        MessageDigest.isEqual(
            lowercase().toByteArray(Charsets.US_ASCII),
            other.lowercase().toByteArray(Charsets.US_ASCII),
        )
}
