/*
 * Handles alarm broadcasts for established reminders. A deliver action presents either a whole due
 * bucket or one indexed reminder, and the stop and dismiss actions end a presentation and record
 * it in the runtime. onReceive filters the action, calls goAsync, takes a wake lock and a deadline
 * backstop, and hands all work to a shared executor; its finally block kicks the receipt
 * dispatcher, releases the lock and completes the backstop. Ledger work runs only after the
 * activation coordinator's recover() returns true, and always inside the index-repair wrapper.
 * Delivery first checks the intent against the stored authority binding and package lease, then
 * claims owners in the ledger. It then suppresses them, hands them to a watch, posts a
 * notification only, or starts the alert service.
 */
package com.zalvato.threeendapp.core

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.zalvato.threeendapp.core.quiet.AwakeStrongReminderQuietHours
import com.zalvato.threeendapp.core.quiet.ThreeEndQuietSkip
import com.zalvato.threeendapp.core.watch.ThreeEndWatchDelivery
import java.security.MessageDigest
import java.time.OffsetDateTime
import java.util.Locale

/**
 * Has no fields; everything it reads or changes lives in stores, ledgers and the runtime reached
 * through the Context, so each broadcast can get a fresh instance.
 */
class ThreeEndEstablishedReminderReceiver : BroadcastReceiver() {
    companion object {
        /**
         * Single-reminder delivery. handleDelivery still asks receiverSlot, using this action and
         * the continuationCheckpoint extra, whether to route it to bucket handling instead.
         */
        const val ACTION_DELIVER = "com.zalvato.threeendapp.action.DELIVER_ESTABLISHED_REMINDER"
        /**
         * Bucket delivery: receiverSlot is given isBucketAction = true, and the due bucket is
         * described entirely by the extras that bucketKey() reads.
         */
        const val ACTION_DELIVER_BUCKET = "com.zalvato.threeendapp.action.DELIVER_ESTABLISHED_REMINDER_BUCKET"
        /**
         * Stop: ends the matching alert service, may show the stopped card, and then acknowledges
         * the exact stop request in the runtime.
         */
        const val ACTION_STOP = "com.zalvato.threeendapp.action.STOP_ESTABLISHED_REMINDER"
        /**
         * Dismissal: shares request parsing with ACTION_STOP but does not touch the alert service,
         * and completes the whole presentation batch instead of acknowledging one request.
         */
        const val ACTION_PRESENTATION_DISMISSED =
            "com.zalvato.threeendapp.action.ESTABLISHED_REMINDER_PRESENTATION_DISMISSED"

        /**
         * Forwards directly to the runtime. Unlike the broadcast paths, it is not gated by
         * recover(), not run inside ThreeEndReminderIndexRepairOnce, and takes no wake lock.
         */
        internal fun acknowledgePresentation(
            context: Context,
            ownerKey: String,
            deliveryToken: String,
        ) {
            ThreeEndEstablishedReminderRuntime.completePresentation(
                context,
                ownerKey,
                deliveryToken,
            )
        }

        /**
         * Same direct forward as acknowledgePresentation, to the runtime's retryPresentation, with
         * no recovery gate or index-repair wrapper.
         */
        internal fun retryPresentation(
            context: Context,
            ownerKey: String,
            deliveryToken: String,
        ) {
            ThreeEndEstablishedReminderRuntime.retryPresentation(
                context,
                ownerKey,
                deliveryToken,
            )
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Unknown or null actions return before goAsync, so no wake lock, backstop or executor
        // work is created for them.
        if (intent.action !in setOf(
                ACTION_STOP,
                ACTION_PRESENTATION_DISMISSED,
                ACTION_DELIVER,
                ACTION_DELIVER_BUCKET,
            )
        ) return
        // goAsync lets the broadcast stay open after onReceive returns. The pending result is
        // handed to the deadline backstop, and the backstop is completed only in the worker's
        // finally block.
        val pending = goAsync()
        // The application context is used because the work runs on the executor after this call
        // has returned.
        val app = context.applicationContext
        // The worker reads this copy of the extras and action rather than the delivered Intent
        // object.
        val captured = Intent(intent)
        // Taken before the hand-off so the device can stay awake until the worker's finally
        // releases it. The same "delivery" tag is used for the lock and for the backstop.
        val wakeLock = acquireReminderWakeLock(app, "delivery")
        val backstop = startReminderBroadcastDeadline(
            "delivery",
            pending,
        )
        // Everything below runs on the receiver executor. Any throwable is caught inside, so the
        // finally block runs on every path, including a malformed stop request.
        ThreeEndEstablishedReminderReceiverExecutor.execute {
            try {
                if (captured.action == ACTION_STOP || captured.action == ACTION_PRESENTATION_DISMISSED) {
                    // A null result (an unreadable request) skips every step below. Only the
                    // finally block then runs, and no ledger or runtime state changes.
                    val request = ThreeEndReminderStopContract.read(captured)
                    if (request != null) {
                        if (captured.action == ACTION_STOP) {
                            // The alert service is stopped before recover() is consulted, so sound
                            // and vibration for a matching presentation end even if recovery fails
                            // and the acknowledgement never happens.
                            ThreeEndA1AlertService.stopIfMatches(
                                app,
                                request.presentationId,
                                request.deliveryToken,
                            )
                            // The extra defaults to false, so the stopped card is shown only when
                            // the stop came from the strong card's stop icon.
                            if (captured.getBooleanExtra(
                                    "strongCardFromStopIcon",
                                    false,
                                )
                            ) {
                                ThreeEndStrongReminderCard.showStopped(
                                    app,
                                    captured,
                                    request,
                                )
                            }
                        }
                        // Acknowledgement and batch completion happen only when recovery succeeds;
                        // otherwise the stop has affected only the alert service and the card.
                        if (ThreeEndReminderActivationCoordinator(app).recover()) {
                            ThreeEndReminderIndexRepairOnce.run(app) {
                                if (captured.action == ACTION_STOP) {
                                    ThreeEndEstablishedReminderRuntime.acknowledgeExact(
                                        app,
                                        request,
                                    )
                                } else {
                                    ThreeEndEstablishedReminderRuntime.completePresentationBatch(
                                        app,
                                        request,
                                    )
                                }
                            }
                        }
                    }
                } else if (ThreeEndReminderActivationCoordinator(app).recover()) {
                    // Delivery is gated the same way: if recover() returns false, nothing is
                    // looked up, claimed or shown.
                    ThreeEndReminderIndexRepairOnce.run(app) { handleDelivery(app, captured) }
                }
            } catch (error: Throwable) {
                // Errors are reported and not rethrown, so a failing worker cannot skip the
                // cleanup below.
                reportReminderWorkerFailure("delivery", error)
            } finally {
                // The receipt dispatcher is kicked on every path before the wake lock is released
                // and the backstop lets the broadcast finish.
                ThreeEndReminderExecutionReceiptDispatcher.kick(app)
                releaseReminderWakeLock(wakeLock)
                backstop.complete()
            }
        }
    }

    private fun handleDelivery(context: Context, intent: Intent) {
        // receiverSlot decides from the action and the continuationCheckpoint extra. Both bucket
        // slots end in handleBucketDelivery, and any other slot falls through to the
        // single-reminder path.
        when (
            ThreeEndReminderRollingAlarmPolicy.receiverSlot(
                isBucketAction = intent.action == ACTION_DELIVER_BUCKET,
                continuationCheckpoint = intent.getBooleanExtra(
                    "continuationCheckpoint",
                    false,
                ),
            )
        ) {
            ThreeEndReminderRollingAlarmPolicy.Slot.CURRENT_DUE_BUCKET ->
                return handleCurrentBucketDelivery(context, intent)
            ThreeEndReminderRollingAlarmPolicy.Slot.CONTINUATION_CHECKPOINT ->
                return handleContinuationCheckpoint(context, intent)
            else -> Unit
        }
        // A checkpoint the runtime recognises here only re-registers the current active bucket;
        // nothing is delivered and the cursor is not advanced.
        if (
            ThreeEndEstablishedReminderRuntime.isContinuationCheckpoint(
                intent,
            )
        ) {
            ThreeEndEstablishedReminderRuntime.registerCurrentActiveBucket(context)
            return
        }
        // The checks below return silently on any mismatch. For example, if the intent's
        // authorityOrigin is "a" and the stored binding origin is "b", nothing is claimed and the
        // cursor stays put.
        val sessions = ThreeEndSessionStore(context)
        val binding = sessions.authorityBinding() ?: return
        val authorityOrigin = binding.origin
        val intentAuthorityOrigin = intent.getStringExtra(
            "authorityOrigin",
        ) ?: return
        if (intentAuthorityOrigin != authorityOrigin) return
        val userId = intent.getStringExtra("userId")
            ?: return
        // A blank userId is rejected even if the binding's own userId were blank.
        if (userId.isBlank() || binding.userId != userId) return
        // Unlike bucketKey(), these fields are not validated here. Missing strings reach lookup as
        // "" and a missing infoRevision as -1, and lookup decides whether such a key resolves.
        val applicationId = intent.getStringExtra(
            "applicationId",
        ).orEmpty()
        val informationNumber = intent.getStringExtra(
            "informationNumber",
        ).orEmpty()
        val infoRevision = intent.getIntExtra(
            "infoRevision",
            -1,
        )
        val infoHash = intent.getStringExtra(
            "infoHash",
        ).orEmpty()
        val eventId = intent.getStringExtra(
            "eventId",
        ).orEmpty()
        val contentHash = intent.getStringExtra(
            "reminderContentHash",
        ).orEmpty()
        val index = ThreeEndReminderEventIndex(
            context,
        )
        // A null lookup ends handling without advancing the cursor, so the same broadcast can be
        // retried later without skipping anything.
        val resolved = index.lookup(
            authorityOrigin = authorityOrigin,
            userId = userId,
            applicationId = applicationId,
            informationNumber = informationNumber,
            infoRevision = infoRevision,
            infoHash = infoHash,
            eventId = eventId,
            contentHash = contentHash,
            bootCount = ThreeEndEstablishedReminderRuntime.currentBootCount(context),
        ) ?: return
        // If the stored binding no longer admits the resolved package's authority, pending work is
        // cancelled and terminal state is kept instead of delivering.
        if (!sessions.admitsReminderPackageLease(
                expected = binding,
                packageAuthority = resolved.authority,
            )
        ) {
            ThreeEndEstablishedReminderRuntime.cancelPendingAndRetainTerminal(context)
            return
        }
        // deliverReminder makes its own window, active-presentation and claim checks, and it may
        // return early without presenting anything.
        deliverReminder(
            context = context,
            authorityOrigin = authorityOrigin,
            reminder = resolved.reminder,
            serverNow = resolved.estimatedServerNow,
            bucketKey = resolved.bucketKey,
        )
        // The cursor is advanced after the delivery attempt whether or not deliverReminder
        // presented anything. Its suppressed path advances it too.
        ThreeEndEstablishedReminderRuntime.advanceCursorAndRegister(
            context,
            resolved.bucketKey,
        )
    }

    /**
     * Passes straight to handleBucketDelivery; a current due bucket and a continuation checkpoint
     * are handled identically.
     */
    private fun handleCurrentBucketDelivery(context: Context, intent: Intent) {
        handleBucketDelivery(context, intent)
    }

    /**
     * Same delegation as handleCurrentBucketDelivery.
     */
    private fun handleContinuationCheckpoint(context: Context, intent: Intent) {
        handleBucketDelivery(context, intent)
    }

    private fun handleBucketDelivery(context: Context, intent: Intent) {
        val sessions = ThreeEndSessionStore(context)
        val binding = sessions.authorityBinding() ?: return
        // A key with any missing or sentinel field yields null, and the broadcast is ignored.
        val key = bucketKey(intent) ?: return
        // The bucket must belong to the currently bound origin and user; otherwise it is ignored
        // before the index is read.
        if (key.authorityOrigin != binding.origin || key.userId != binding.userId) return
        // The current boot count is passed so the index can judge the bucket in the context of
        // this boot.
        val candidate = ThreeEndReminderEventIndex(
            context,
        ).lookupCurrentBucket(
            key,
            ThreeEndEstablishedReminderRuntime.currentBootCount(context),
        ) ?: return
        // A refused lease cancels pending work and keeps terminal state, exactly as in
        // handleDelivery.
        if (
            !sessions.admitsReminderPackageLease(
                expected = binding,
                packageAuthority = candidate.authority,
            )
        ) {
            ThreeEndEstablishedReminderRuntime.cancelPendingAndRetainTerminal(context)
            return
        }
        // An existing presentation for this bucket is dealt with first; the bucket is presented
        // again only if the state machine returns DELIVER_BUCKET.
        val activeStore = ThreeEndReminderActivePresentationStore(context)
        val activePresentations = activeStore.activeForBucket(key)
        if (activePresentations.isNotEmpty()) {
            // associateBy keeps the last reminder when eventIds repeat.
            val candidatesByEventId = candidate.reminders.associateBy { reminder ->
                reminder.eventId
            }
            // Expiry counts as "not after now": with effectUntil 10:00 and server now 10:00, a
            // request is expired. A request whose eventId is missing from the candidate counts as
            // still in effect. A presentation with no requests counts as expired, because all() on
            // an empty list is true.
            val allExpired = activePresentations.all { presentation ->
                presentation.requests.all { request ->
                    val reminder = candidatesByEventId[request.eventId]
                    reminder != null &&
                        !reminder.effectUntil.isAfter(candidate.estimatedServerNow)
                }
            }
            // The next bucket is only consulted while some active presentation is still in effect.
            val superseded = !allExpired && run {
                // A failure reading the next bucket becomes null, and the supersede policy decides
                // what a null due time means.
                val nextDue = runCatching {
                    ThreeEndReminderEventIndex(
                        context,
                    ).followingBucketDueEpochMillis(key)
                }.getOrNull()
                ThreeEndReminderSupersedePolicy.supersededByNextBucket(
                    nextBucketDueEpochMillis = nextDue,
                    serverNowEpochMillis = candidate.estimatedServerNow.toInstant().toEpochMilli(),
                )
            }
            // activePresentation is always true on this branch; only the combined expiry flag
            // varies.
            when (
                ThreeEndReminderReceiverStateMachine.onBucket(
                    activePresentation = true,
                    presentationExpired = allExpired || superseded,
                )
            ) {
                // A live presentation is left alone; the bucket is neither delivered nor advanced.
                ThreeEndReminderReceiverStateMachine.Decision.KEEP_ACTIVE ->
                    return
                // Each active presentation is closed as DELIVERED and its continuation is run. The
                // journal is completed only when the continuation is durable, and the bucket
                // itself is not presented on this call.
                ThreeEndReminderReceiverStateMachine.Decision.TERMINALIZE_EXPIRED -> {
                    activePresentations.forEach { presentation ->
                        val expiredTerminal = activeStore.terminalize(
                            presentation,
                            ThreeEndReminderActivePresentationStore.TerminalOutcome
                                .DELIVERED,
                        )
                        val continuation = ThreeEndReminderAndroidRegistrationPort(
                            context,
                        ).continueAfterTerminal(expiredTerminal)
                        activeStore.completeTerminalContinuationIfDurable(
                            expiredTerminal,
                            continuation,
                        )
                    }
                    return
                }
                ThreeEndReminderReceiverStateMachine.Decision.DELIVER_BUCKET ->
                    Unit
            }
        }
        // An alarm that fires before the bucket's due time does nothing. For example, due
        // 12:00:00.000 with server now 11:59:59.500 returns here.
        if (candidate.key.dueEpochMillis > candidate.estimatedServerNow.toInstant().toEpochMilli()) return
        val ledger = ThreeEndEstablishedReminderLedger(
            context,
        )
        // Reminders whose target or effect time has already been reached are recorded as expired.
        // With now 9:00, a reminder whose targetAt is 8:55 is included, and one with targetAt 9:05
        // and effectUntil 9:30 is not.
        ledger.markExpiredBucket(
            bucketKey = key,
            authorityOrigin = key.authorityOrigin,
            reminders = candidate.reminders.filter { reminder ->
                !(reminder.targetAt.isAfter(candidate.estimatedServerNow) &&
                    reminder.effectUntil.isAfter(candidate.estimatedServerNow))
            },
            bootCount = ThreeEndEstablishedReminderRuntime.currentBootCount(context),
        )
        // Eligible means alarmAt <= now < targetAt and now < effectUntil. Alarm 8:50, target 9:05,
        // effect 9:30 and now 9:00 qualifies. Alarm 9:01 is neither eligible nor expired, so that
        // reminder is left as it is.
        val eligibleReminders = candidate.reminders.filter { reminder ->
            !reminder.alarmAt.isAfter(candidate.estimatedServerNow) &&
                reminder.targetAt.isAfter(candidate.estimatedServerNow) &&
                reminder.effectUntil.isAfter(candidate.estimatedServerNow)
        }
        val owners = eligibleReminders.associateWith { reminder ->
            ThreeEndEstablishedReminderRuntime.identity(key.authorityOrigin, reminder)
        }
        // The ledger returns claims keyed by owner key. Owners it declines are missing from the
        // map and drop out of the presentation below.
        val claims = ledger.beginDeliveryBatch(
            bucketKey = key,
            ownerKeys = owners.values.toList(),
            nowServer = candidate.estimatedServerNow,
            bootCount = ThreeEndEstablishedReminderRuntime.currentBootCount(context),
        )
        val stopRequests = eligibleReminders.mapNotNull { reminder ->
            val owner = requireNotNull(owners[reminder])
            val claim = claims[owner] ?: return@mapNotNull null
            // Absent provenance fields become "" or 0, and legacyProvenance records that
            // sourceStandard was null.
            ThreeEndReminderStopRequest(
                eventId = reminder.eventId,
                deliveryToken = claim.token,
                contentHash = reminder.contentHash,
                sourceStandard = reminder.sourceStandard.orEmpty(),
                engineId = reminder.engineId.orEmpty(),
                presentationProfileId = reminder.presentationProfileId.orEmpty(),
                profileVersion = reminder.profileVersion ?: 0,
                profileHash = reminder.profileHash.orEmpty(),
                bucketKey = candidate.key,
                legacyProvenance = reminder.sourceStandard == null,
                packageId = reminder.packageId,
            )
        }
        // When nothing was claimed there is nothing to present or suppress, so the cursor simply
        // moves to the next bucket.
        if (stopRequests.isEmpty()) {
            ThreeEndEstablishedReminderRuntime.advanceCursorAndRegister(
                context,
                candidate.key,
            )
            return
        }
        val prefs = ThreeEndReminderDevicePreferences(context)
        val requested = prefs.presentationPlan()
        val quiet = AwakeStrongReminderQuietHours.isMuted(context)
        // Suppression happens when the preferences give no effect at all or quiet hours are muted.
        // Either way the claimed owners are still closed in the ledger.
        if (!requested.hasEffect || quiet) {
            // Nothing is presented: the claims are closed as suppressed and the cursor moves on.
            val journal = ThreeEndReminderDirectTerminalContinuation(
                context,
            )
            // The steps run in this order: journal begun, ledger made terminal, journal marked,
            // cursor advanced, and the journal cleared only when the outcome allows it.
            val begun = journal.begin(candidate.key, suppressed = true)
            val suppressed = ledger.markPresentationTerminal(
                stopRequests,
                true,
            )
            // If the ledger closed fewer claims than were requested, this throws. onReceive's
            // catch reports the error, and the cursor is not advanced.
            require(suppressed.size == stopRequests.size) {
                "reminder_suppressed_terminal_incomplete"
            }
            val ledgerTerminal = journal.markLedgerTerminal(begun)
            val outcome = ThreeEndEstablishedReminderRuntime.advanceCursorAndRegister(
                context,
                candidate.key,
            )
            if (outcome.canClearJournal) {
                // A false result from clear throws here, after the cursor has already been
                // advanced.
                require(journal.clear(ledgerTerminal))
            }
            // Quiet skips are reported only for reminders that got a claim; when preferences alone
            // suppressed delivery, nothing is reported.
            if (quiet) {
                val requestedIds = stopRequests.map { it.eventId }.toSet()
                ThreeEndQuietSkip.onSkipped(
                    context,
                    eligibleReminders.filter { it.eventId in requestedIds }.map {
                        ThreeEndQuietSkip.Skipped(
                            it.eventId,
                            it.alarmAt.toInstant().toEpochMilli(),
                            it.title,
                            it.body,
                        )
                    },
                )
            }
            return
        }
        // The watch item is built from the claimed reminders, with the requested sound and
        // vibration rather than a resolved plan.
        val presentation = ThreeEndWatchDelivery.armItem(
            userId = key.userId,
            dueEpochMillis = key.dueEpochMillis,
            estimatedServerNow = candidate.estimatedServerNow,
            reminders = eligibleReminders.filter { reminder ->
                stopRequests.any { it.eventId == reminder.eventId }
            },
            sound = requested.sound,
            vibration = requested.vibration,
        )
        // On a watch takeover a session is still created and bound to the first stop request. A
        // failure to record the trigger is ignored, and durability tracking starts. requireNotNull
        // throws if armItem returned null while watchTookOver reported true.
        if (ThreeEndWatchDelivery.watchTookOver(context, presentation)) {
            val session = ThreeEndReminderActivePresentationStore(
                context,
            ).create(stopRequests, requested)
            val bound = stopRequests.first().copy(
                presentationId = session.presentationId,
                presentationHash = session.presentationHash,
            )
            runCatching {
                ThreeEndEstablishedReminderRuntime.recordTriggeredEffect(context, bound)
            }
            ThreeEndWatchTakeoverDurability.start(context, requireNotNull(presentation), bound)
            return
        }
        val session = ThreeEndReminderActivePresentationStore(
            context,
        ).create(stopRequests, requested)
        // Screen wake is usable only when the session's stored capability is exactly "AVAILABLE".
        val effective = session.plan.resolve(
            screenWakeAvailable = session.screenWakeCapability == "AVAILABLE",
        )
        // The first claimed request decides the title, the owner key and the alarm time shown.
        // first{} always finds its reminder because every stop request came from
        // eligibleReminders.
        val primary = stopRequests.first()
        val winner = eligibleReminders.first { it.eventId == primary.eventId }
        val title = winner.title
        // Batches append a count to the winner's body: with 3 claimed reminders the body becomes
        // the winner's text followed by "（同刻3项）".
        val body = if (stopRequests.size == 1) winner.body else {
            "${winner.body}（同刻${stopRequests.size}项）"
        }
        val boundStopRequest = primary.copy(
            presentationId = session.presentationId,
            presentationHash = session.presentationHash,
        )
        // The notification id is derived from the presentation id, so the alert service and the
        // notification-only path use the same slot for one session.
        val notificationId = ThreeEndEstablishedReminderRuntime.notificationId(
            session.presentationId,
        )
        // When the device cannot provide any requested effect, the whole batch is marked
        // unavailable and nothing is shown.
        if (!effective.hasEffect) {
            ThreeEndEstablishedReminderRuntime.markPresentationUnavailableBatch(
                context,
                boundStopRequest,
            )
            return
        }
        // Without sound or vibration only a notification or screen wake can be shown, and only
        // when the notification side reports it is ready; otherwise the batch is marked
        // unavailable.
        if (!effective.sound && !effective.vibration) {
            if ((effective.notification || effective.screenWake) &&
                ThreeEndReminderNotification.isReady(context, effective.screenWake)
            ) {
                // The publisher ensures the channel, retires other strong cards, posts the
                // notification, and records the trigger only when a visible notification was
                // requested. A screen-wake-only carrier is scheduled for removal. The final check
                // throws if the state machine no longer answers KEEP_ACTIVE, and the lifecycle
                // gets markUnavailable as the alternative.
                ThreeEndReminderNotificationOnlyLifecycle.publish(
                    publisher = {
                        ThreeEndReminderNotification.ensureChannel(context)
                        ThreeEndStrongReminderCard.retireOthers(
                            context,
                            notificationId,
                        )
                        val notification = ThreeEndReminderNotification.build(
                            context,
                            notificationId,
                            session.presentationId,
                            title,
                            body,
                            boundStopRequest,
                            effective,
                            settingAtMillis = winner.alarmAt.toInstant().toEpochMilli(),
                        )
                        context.getSystemService(NotificationManager::class.java)?.notify(
                            notificationId,
                            notification,
                        )
                        if (effective.notification) {
                            runCatching {
                                ThreeEndEstablishedReminderRuntime.recordTriggeredEffect(
                                    context,
                                    boundStopRequest,
                                )
                            }
                        }
                        if (!effective.notification && effective.screenWake) {
                            ThreeEndReminderNotification.removeWakeCarrierAfterTimeout(
                                context,
                                notificationId,
                                boundStopRequest,
                            )
                        }
                        check(
                            ThreeEndReminderReceiverStateMachine
                                .afterNotificationPublished() ==
                                ThreeEndReminderReceiverStateMachine.Decision
                                    .KEEP_ACTIVE,
                        )
                    },
                    markUnavailable = {
                        ThreeEndEstablishedReminderRuntime.markPresentationUnavailableBatch(
                            context,
                            boundStopRequest,
                        )
                    },
                )
            } else {
                ThreeEndEstablishedReminderRuntime.markPresentationUnavailableBatch(
                    context,
                    boundStopRequest,
                )
            }
            return
        }
        // The alert service is keyed by the winner's owner key, while the session id is passed
        // separately as presentationOwnerKey.
        val ownerKey = requireNotNull(owners[winner])
        // A failure to start the alert service marks the whole batch unavailable instead of
        // letting the error reach onReceive's catch.
        runCatching {
            ThreeEndA1AlertService.start(
                context = context,
                ownerKey = ownerKey,
                notificationId = notificationId,
                title = title,
                body = body,
                deliveryToken = boundStopRequest.deliveryToken,
                stopRequest = boundStopRequest,
                plan = effective,
                presentationOwnerKey = session.presentationId,
                settingAtMillis = winner.alarmAt.toInstant().toEpochMilli(),
            )
        }.onFailure {
            ThreeEndEstablishedReminderRuntime.markPresentationUnavailableBatch(
                context,
                boundStopRequest,
            )
        }
    }

    /**
     * Presents one indexed reminder with the same window rules as the bucket path. It claims a
     * single owner under the state coordinator lock and arms a delivery watchdog before anything
     * is shown.
     */
    private fun deliverReminder(
        context: Context,
        authorityOrigin: String,
        reminder: ThreeEndEstablishedReminder,
        serverNow: OffsetDateTime,
        bucketKey: ThreeEndReminderEventIndex.BucketKey,
    ) {
        // Returns if the alarm time has not arrived yet.
        if (reminder.alarmAt.isAfter(serverNow)) return
        // Returns if the target or effect time has been reached, for example targetAt 9:00 with
        // server now 9:00.
        if (!reminder.targetAt.isAfter(serverNow) || !reminder.effectUntil.isAfter(serverNow)) {
            return
        }
        // An existing presentation for the bucket blocks a second one; handleDelivery still
        // advances the cursor afterwards.
        if (
            ThreeEndReminderActivePresentationStore(context)
                .activeForBucket(bucketKey).isNotEmpty()
        ) {
            return
        }
        val ownerKey = ThreeEndEstablishedReminderRuntime.identity(authorityOrigin, reminder)
        val ledger = ThreeEndEstablishedReminderLedger(context)
        // The claim is taken under the coordinator lock. A null claim means the ledger refused it,
        // and nothing further happens.
        val claim = ThreeEndReminderStateCoordinator.locked {
            ledger.beginDelivery(
                ownerKey = ownerKey,
                nowServer = serverNow,
                bootCount = ThreeEndEstablishedReminderRuntime.currentBootCount(context),
                targetAt = reminder.targetAt,
                effectUntil = reminder.effectUntil,
            )
        } ?: return
        // The watchdog is armed with the claim's lease end before any suppression or presentation
        // decision is made.
        ThreeEndEstablishedReminderRuntime.armDeliveryWatchdog(
            context = context,
            authorityOrigin = authorityOrigin,
            reminder = reminder,
            serverNow = serverNow,
            leaseUntil = claim.leaseUntil,
        )
        val requestedPlan = ThreeEndReminderDevicePreferences(context).presentationPlan()
        val quiet = AwakeStrongReminderQuietHours.isMuted(context)
        // Unlike the bucket path, suppression here closes the single claim directly, without a
        // journal or a count check, and then advances the cursor.
        if (!requestedPlan.hasEffect || quiet) {
            ledger.markPresentationTerminal(
                claimTokens = mapOf(ownerKey to claim.token),
                suppressed = true,
            )
            ThreeEndEstablishedReminderRuntime.advanceCursorAndRegister(
                context,
                bucketKey,
            )
            if (quiet) {
                ThreeEndQuietSkip.onSkipped(
                    context,
                    listOf(
                        ThreeEndQuietSkip.Skipped(
                            reminder.eventId,
                            reminder.alarmAt.toInstant().toEpochMilli(),
                            reminder.title,
                            reminder.body,
                        ),
                    ),
                )
            }
            return
        }
        val requestTemplate = ThreeEndReminderStopRequest(
            eventId = reminder.eventId,
            deliveryToken = claim.token,
            contentHash = reminder.contentHash,
            sourceStandard = reminder.sourceStandard.orEmpty(),
            engineId = reminder.engineId.orEmpty(),
            presentationProfileId = reminder.presentationProfileId.orEmpty(),
            profileVersion = reminder.profileVersion ?: 0,
            profileHash = reminder.profileHash.orEmpty(),
            bucketKey = bucketKey,
            legacyProvenance = reminder.sourceStandard == null,
            packageId = reminder.packageId,
        )
        // Screen wake is resolved from the live capability here, whereas the bucket path uses the
        // capability stored in the session.
        val effectivePlan = requestedPlan.resolve(
            screenWakeAvailable =
                ThreeEndReminderNotification.screenWakeCapability(context) ==
                    ThreeEndReminderNotification.ScreenWakeCapability.AVAILABLE,
        )
        val presentation = ThreeEndWatchDelivery.armItem(
            userId = bucketKey.userId,
            dueEpochMillis = bucketKey.dueEpochMillis,
            estimatedServerNow = serverNow,
            reminders = listOf(reminder),
            sound = requestedPlan.sound,
            vibration = requestedPlan.vibration,
        )
        if (ThreeEndWatchDelivery.watchTookOver(context, presentation)) {
            val session = ThreeEndReminderActivePresentationStore(
                context,
            ).create(listOf(requestTemplate), requestedPlan)
            val bound = requestTemplate.copy(
                presentationId = session.presentationId,
                presentationHash = session.presentationHash,
            )
            runCatching {
                ThreeEndEstablishedReminderRuntime.recordTriggeredEffect(context, bound)
            }
            ThreeEndWatchTakeoverDurability.start(context, requireNotNull(presentation), bound)
            return
        }
        val session = ThreeEndReminderActivePresentationStore(
            context,
        ).create(listOf(requestTemplate), requestedPlan)
        val stopRequest = requestTemplate.copy(
            presentationId = session.presentationId,
            presentationHash = session.presentationHash,
        )
        val notificationId = ThreeEndEstablishedReminderRuntime.notificationId(
            session.presentationId,
        )
        // The whole presentation runs inside runCatching. The return below leaves deliverReminder
        // itself, because runCatching is inline.
        runCatching {
            if (!effectivePlan.sound && !effectivePlan.vibration) {
                if ((effectivePlan.notification || effectivePlan.screenWake) &&
                    ThreeEndReminderNotification.isReady(context, effectivePlan.screenWake)
                ) {
                    ThreeEndReminderNotificationOnlyLifecycle.publish(
                        publisher = {
                            ThreeEndReminderNotification.ensureChannel(context)
                            ThreeEndStrongReminderCard.retireOthers(
                                context,
                                notificationId,
                            )
                            val notification = ThreeEndReminderNotification.build(
                                context,
                                notificationId,
                                session.presentationId,
                                reminder.title,
                                reminder.body,
                                stopRequest,
                                effectivePlan,
                                settingAtMillis = reminder.alarmAt.toInstant().toEpochMilli(),
                            )
                            context.getSystemService(NotificationManager::class.java)?.notify(
                                notificationId,
                                notification,
                            )
                            if (effectivePlan.notification) {
                                runCatching {
                                    ThreeEndEstablishedReminderRuntime.recordTriggeredEffect(
                                        context,
                                        stopRequest,
                                    )
                                }
                            }
                            if (!effectivePlan.notification && effectivePlan.screenWake) {
                                ThreeEndReminderNotification.removeWakeCarrierAfterTimeout(
                                    context,
                                    notificationId,
                                    stopRequest,
                                )
                            }
                            check(
                                ThreeEndReminderReceiverStateMachine
                                    .afterNotificationPublished() ==
                                    ThreeEndReminderReceiverStateMachine.Decision
                                        .KEEP_ACTIVE,
                            )
                        },
                        markUnavailable = {
                            ThreeEndEstablishedReminderRuntime.markPresentationUnavailableBatch(
                                context,
                                stopRequest,
                            )
                        },
                    )
                } else {
                    ThreeEndEstablishedReminderRuntime.markPresentationUnavailableBatch(
                        context,
                        stopRequest,
                    )
                }
                return
            }
            // Sound or vibration is requested, so the alert service presents the reminder with the
            // claim token as its delivery token.
            ThreeEndA1AlertService.start(
                context = context,
                ownerKey = ownerKey,
                notificationId = notificationId,
                title = reminder.title,
                body = reminder.body,
                deliveryToken = claim.token,
                stopRequest = stopRequest,
                plan = effectivePlan,
                presentationOwnerKey = session.presentationId,
                settingAtMillis = reminder.alarmAt.toInstant().toEpochMilli(),
            )
        }.onFailure {
            // Any failure while presenting, including in the notification-only path, marks the
            // presentation unavailable.
            ThreeEndEstablishedReminderRuntime.markPresentationUnavailableBatch(
                context,
                stopRequest,
            )
        }
    }

    /**
     * Every field is required. Blank strings, a negative revision or cursor, or a missing due time
     * (the Long.MIN_VALUE sentinel) make the result null. For example, a missing bucketCursor
     * reads as -1 and rejects the key, while a cursor of 0 is accepted. Exceptions from the
     * constructor also give null.
     */
    private fun bucketKey(
        intent: Intent,
    ): ThreeEndReminderEventIndex.BucketKey? = runCatching {
        ThreeEndReminderEventIndex.BucketKey(
            authorityOrigin = intent.getStringExtra(
                "authorityOrigin",
            ).orEmpty(),
            userId = intent.getStringExtra(
                "userId",
            ).orEmpty(),
            applicationId = intent.getStringExtra(
                "applicationId",
            ).orEmpty(),
            informationNumber = intent.getStringExtra(
                "informationNumber",
            ).orEmpty(),
            infoRevision = intent.getIntExtra(
                "infoRevision",
                -1,
            ),
            infoHash = intent.getStringExtra(
                "infoHash",
            ).orEmpty(),
            bindingHash = intent.getStringExtra(
                "bindingHash",
            ).orEmpty(),
            indexHash = intent.getStringExtra(
                "indexHash",
            ).orEmpty(),
            cursor = intent.getIntExtra(
                "bucketCursor",
                -1,
            ),
            dueEpochMillis = intent.getLongExtra(
                "bucketDueEpochMillis",
                Long.MIN_VALUE,
            ),
        ).takeIf { key ->
            key.authorityOrigin.isNotBlank() &&
                key.userId.isNotBlank() &&
                key.applicationId.isNotBlank() &&
                key.informationNumber.isNotBlank() &&
                key.infoRevision >= 0 &&
                key.infoHash.isNotBlank() &&
                key.bindingHash.isNotBlank() &&
                key.indexHash.isNotBlank() &&
                key.cursor >= 0 &&
                key.dueEpochMillis != Long.MIN_VALUE
        }
    }.getOrNull()

    /**
     * Compares case-insensitively by lowercasing both strings with the root locale and comparing
     * their ASCII bytes with MessageDigest.isEqual. Characters outside ASCII encode as '?'.
     */
    private fun sameHash(left: String, right: String): Boolean = MessageDigest.isEqual(
        left.lowercase(Locale.ROOT).toByteArray(Charsets.US_ASCII),
        right.lowercase(Locale.ROOT).toByteArray(Charsets.US_ASCII),
    )
}
