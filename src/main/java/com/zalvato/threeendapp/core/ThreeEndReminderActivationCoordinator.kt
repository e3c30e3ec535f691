/*
 * Moves the reminder state, made of a package store with string slots and an index and a ledger
 * with int slots, from one generation to another as a journaled transaction. Each public entry
 * point takes ThreeEndReminderStateCoordinator.locked and first runs recover() to settle earlier
 * interrupted work. It then prepares candidate slots in all three stores and writes a journal
 * record. The journal commits through a Ports adapter that reads slot hashes and moves or restores
 * each store's pointer. After that the committed triple is sealed, registered and the journal
 * cleared. recover() also finishes presentation continuations, cleans up a committed legacy
 * migration, and re-migrates a legacy journal source into the current record form, using a
 * captured baseline to roll back and retry.
 */
package com.zalvato.threeendapp.core

import android.content.Context
import android.os.SystemClock
import java.time.OffsetDateTime
import java.util.UUID

/**
 * The same failure injector goes to the package store, index and journal, and also serves as the
 * checkpoint hook for committed activation. That lets one injector interrupt any of those stages.
 * The default registration port is built on the application context.
 */
class ThreeEndReminderActivationCoordinator(
    context: Context,
    private val failures: ThreeEndReminderFailureInjector = ThreeEndReminderFailureInjector.NONE,
    private val registration: ThreeEndReminderRegistrationPort =
        ThreeEndReminderAndroidRegistrationPort(context.applicationContext),
) {
    /**
     * Every store below is built from the application context. The constructor's context is not
     * kept as a property.
     */
    private val appContext: Context = context.applicationContext
    /**
     * The package store uses string slot names. migrateLegacyJournal treats them as the pair "a"
     * and "b".
     */
    private val packages = ThreeEndReminderSeriesStore(
        appContext = appContext,
        failures = failures,
    )
    /**
     * The index uses int slots. migrateLegacyJournal treats them as 0 and 1.
     */
    private val index = ThreeEndReminderEventIndex(
        context = appContext,
        failures = failures,
    )
    private val journal = ThreeEndReminderActivationJournal(
        context = appContext,
        failures = failures,
    )
    /**
     * Holds the committed package, index and ledger triple with its authority fields.
     * writeAndVerifyPairSeal writes it, and recover checks it against a committed legacy baseline.
     */
    private val pairSeal = ThreeEndReminderCommittedPairSeal(appContext)
    /**
     * Records when a failed registration may be retried. recover returns false until isDue allows
     * it. It is cleared on a successful clear or when no journal exists.
     */
    private val registrationRetry = ThreeEndReminderRegistrationRetry(appContext)
    /**
     * Tracks a legacy migration through CAPTURED, CANDIDATES_READY, V2_JOURNALED and COMMITTED. It
     * is cleared once the migration's cleanup is done.
     */
    private val legacyBaseline = ThreeEndReminderLegacyBaselineStore(appContext)
    /**
     * The lambda builds a new presentation store on each call and reports whether that store
     * retains the given ledger slot.
     */
    private val ledger = ThreeEndReminderLedgerStorage(
        ThreeEndReminderSlotStorageCore(ThreeEndReminderAndroidAtomicStorage(appContext.filesDir)),
    ) { slot -> ThreeEndReminderActivePresentationStore(appContext).retainsLedgerSlot(slot) }

    /**
     * The journal drives commit, rollback and validation only through this adapter. Package slots
     * pass as String and index and ledger slots as Int, forwarded unchanged to the matching store.
     */
    private val ports = object : ThreeEndReminderActivationJournal.Ports {
        override fun packageSlotHash(slot: String): String? = packages.slotHash(slot)
        override fun indexSlotHash(slot: Int): String? = index.slotHash(slot)
        override fun ledgerSlotHash(slot: Int): String? = ledger.slotHash(slot)
        override fun activePackageSlot(): String? = packages.activeSlot()
        override fun activeIndexSlot(): Int? = index.activeSlot()
        // Each commit hook forwards the slot and transaction id to one store. The order in which
        // the three pointers move is left to the journal.
        override fun commitIndexPointer(slot: Int, transactionId: String) {
            index.commitPreparedSlot(slot, transactionId)
        }
        override fun commitPackagePointer(slot: String, transactionId: String) {
            packages.commitPreparedSlot(slot, transactionId)
        }
        override fun commitLedgerPointer(slot: Int, transactionId: String) {
            ledger.commitPreparedSlot(slot, transactionId)
        }
        // Restore hooks accept null. restoreLegacyBaselineAndRetry calls the ledger one with null.
        override fun restoreIndexPointer(slot: Int?) { index.restoreSlot(slot) }
        override fun restorePackagePointer(slot: String?) { packages.restoreSlot(slot) }
        override fun restoreLedgerPointer(slot: Int?) { ledger.restoreSlot(slot) }

        // Used after a rollback. Both active bindings must exist, carry the record's old package
        // and index hashes, and agree on user, application, information number, revision and info
        // hash. The returned copy moves the old side to the new side and nulls the old fields. The
        // transaction id and binding hash are taken from the index binding.
        override fun describeRestoredPair(record: ThreeEndReminderActivationRecord): ThreeEndReminderActivationRecord {
            // A missing binding raises IllegalArgumentException, the same exception type that
            // require raises below.
            val packageBinding = packages.activeTransactionBinding()
                ?: throw IllegalArgumentException("reminder_activation_rollback_package_binding_missing")
            val indexBinding = index.activeTransactionBinding()
                ?: throw IllegalArgumentException("reminder_activation_rollback_index_binding_missing")
            // This check keeps a rollback from reporting a package and an index that belong to
            // different users or information revisions.
            require(packageBinding.packageHash == record.oldPackageHash &&
                indexBinding.indexHash == record.oldIndexHash &&
                packageBinding.userId == indexBinding.userId &&
                packageBinding.applicationId == indexBinding.applicationId &&
                packageBinding.informationNumber == indexBinding.informationNumber &&
                packageBinding.infoRevision == indexBinding.infoRevision &&
                packageBinding.infoHash == indexBinding.infoHash
            ) { "reminder_activation_rollback_pair_mismatch" }
            // The restored old generation becomes the record's "new" side.
            return record.copy(
                transactionId = requireNotNull(indexBinding.transactionId),
                bindingHash = indexBinding.bindingHash,
                infoRevision = indexBinding.infoRevision,
                oldPackageSlot = null,
                oldPackageHash = null,
                newPackageSlot = requireNotNull(record.oldPackageSlot),
                newPackageHash = requireNotNull(record.oldPackageHash),
                oldIndexSlot = null,
                oldIndexHash = null,
                newIndexSlot = requireNotNull(record.oldIndexSlot),
                newIndexHash = requireNotNull(record.oldIndexHash),
                oldLedgerSlot = null,
                oldLedgerHash = null,
                newLedgerSlot = requireNotNull(record.oldLedgerSlot),
                newLedgerHash = requireNotNull(record.oldLedgerHash),
            )
        }

        // Rebuilds each store's PreparedActivation from the record alone, so a record read back
        // from disk can be checked without the candidate objects that activate held in memory.
        override fun requireValidPrepared(record: ThreeEndReminderActivationRecord) {
            require(packages.verifyPrepared(ThreeEndReminderSeriesStore.PreparedActivation(
                transactionId = record.transactionId,
                oldSlot = record.oldPackageSlot,
                oldHash = record.oldPackageHash,
                newSlot = record.newPackageSlot,
                newHash = record.newPackageHash,
                infoRevision = record.infoRevision,
                bindingHash = record.bindingHash,
                descriptorHash = record.newPackageDescriptorHash,
            )))
            // The index candidate is checked against the new package hash. An index prepared for a
            // different package therefore fails here even if the index itself is intact.
            require(index.verifyPrepared(ThreeEndReminderEventIndex.PreparedActivation(
                transactionId = record.transactionId,
                packageHash = record.newPackageHash,
                bindingHash = record.bindingHash,
                infoRevision = record.infoRevision,
                oldSlot = record.oldIndexSlot,
                oldHash = record.oldIndexHash,
                newSlot = record.newIndexSlot,
                newHash = record.newIndexHash,
                descriptorHash = record.newIndexDescriptorHash,
            )))
            // The ledger has no PreparedActivation. Its new generation is checked by slot and hash
            // instead.
            ledger.requireValidGeneration(record.newLedgerSlot, record.newLedgerHash)
            // For the ledger, the descriptor hash recorded at preparation must equal the content
            // hash itself.
            require(record.newLedgerDescriptorHash == record.newLedgerHash)
        }

        // Checks that the old generation can still be returned to. Each of the six old fields must
        // be non-null, so a record whose stores had no previous generation fails the
        // requireNotNull calls here.
        override fun requireValidRestorable(record: ThreeEndReminderActivationRecord) {
            val packageSlot = requireNotNull(record.oldPackageSlot)
            val packageHash = requireNotNull(record.oldPackageHash)
            val indexSlot = requireNotNull(record.oldIndexSlot)
            val indexHash = requireNotNull(record.oldIndexHash)
            val ledgerSlot = requireNotNull(record.oldLedgerSlot)
            val ledgerHash = requireNotNull(record.oldLedgerHash)
            // Slot hashes are compared on disk, so an old slot rewritten since preparation fails
            // the check.
            require(packages.slotHash(packageSlot) == packageHash)
            require(index.slotHash(indexSlot) == indexHash)
            ledger.requireValidGeneration(ledgerSlot, ledgerHash)
        }
    }

    /**
     * Validates and prepares candidates in all three stores, journals them, commits and registers.
     * receivedElapsedRealtimeMs may be null and is passed on to the clock and to the package store
     * as is.
     */
    fun activate(
        series: ThreeEndReminderSeries,
        receivedServerTime: OffsetDateTime,
        expectedUserId: String,
        expectedApplicationId: String,
        expectedLocation: ThreeEndLocationTrueSolarPackage,
        receivedElapsedRealtimeMs: Long? = null,
    ) = ThreeEndReminderStateCoordinator.locked {
        // recover() returns false while a committed journal waits for a registration retry. check
        // then throws IllegalStateException, so no second transaction is stacked on a pending one.
        check(recover()) { "reminder_activation_recovery_deferred" }
        // The series' manifest location hash must match the expected location, otherwise the error
        // string is raised before anything is written.
        ThreeEndLocationLaneBindingPolicy.requireHash(
            active = expectedLocation,
            candidateLocationHash = series.manifest.locationHash,
            error = "reminder_activation_location_binding_mismatch",
        )
        // Each activation gets a fresh random id. Legacy migration instead derives its id from the
        // source hash.
        val transactionId = UUID.randomUUID().toString()
        val packageHash = series.manifest.contentHash
        // The clocked copy, whose estimatedServerNow is derived from the received server time, the
        // received elapsed value and the current elapsed realtime, is used only for the index
        // candidate. The package store receives the original series and the raw times.
        val clockedSeries = series.copy(
            estimatedServerNow = ThreeEndReminderActivationClock.serverNowAtActivation(
                receivedServerTime,
                receivedElapsedRealtimeMs,
                SystemClock.elapsedRealtime(),
            ),
        )
        // The index is prepared first because its bindingHash is an input to the package
        // preparation that follows.
        val preparedIndex = ThreeEndEstablishedReminderRuntime.prepareIndexCandidate(
            appContext = appContext,
            packages = clockedSeries.packages,
            userId = expectedUserId,
            applicationId = expectedApplicationId,
            transactionId = transactionId,
            packageHash = packageHash,
        )
        val preparedPackage = packages.prepareInactive(
            series = series,
            receivedServerTime = receivedServerTime,
            transactionId = transactionId,
            bindingHash = preparedIndex.bindingHash,
            receivedElapsedRealtimeMs = receivedElapsedRealtimeMs,
        )
        // The ledger candidate is derived from the index candidate's identity bucket map. That
        // fixes the order as index, then package, then ledger.
        val preparedLedger = ThreeEndEstablishedReminderLedger(appContext)
            .prepareActivationCandidate(
                transactionId,
                index.preparedIdentityBucketMap(preparedIndex),
            )
        // Each store verifies its own candidate, then the cross-check ties them to one
        // transaction, one package hash and one info revision.
        require(packages.verifyPrepared(preparedPackage)) { "reminder_package_prepared_invalid" }
        require(index.verifyPrepared(preparedIndex)) { "reminder_index_prepared_invalid" }
        require(
            preparedPackage.transactionId == preparedIndex.transactionId &&
                preparedPackage.newHash == preparedIndex.packageHash &&
                preparedPackage.infoRevision == preparedIndex.infoRevision
        ) { "reminder_activation_candidate_binding_mismatch" }

        // The record starts at PREPARED_PACKAGE. It carries old and new slot and hash for all
        // three stores, where old values may be null, plus the descriptor hashes that
        // requireValidPrepared checks later.
        val record = ThreeEndReminderActivationRecord(
            transactionId = transactionId,
            stage = ThreeEndReminderActivationStage.PREPARED_PACKAGE,
            bindingHash = preparedIndex.bindingHash,
            infoRevision = preparedPackage.infoRevision,
            oldPackageSlot = preparedPackage.oldSlot,
            oldPackageHash = preparedPackage.oldHash,
            newPackageSlot = preparedPackage.newSlot,
            newPackageHash = preparedPackage.newHash,
            oldIndexSlot = preparedIndex.oldSlot,
            oldIndexHash = preparedIndex.oldHash,
            newIndexSlot = preparedIndex.newSlot,
            newIndexHash = preparedIndex.newHash,
            oldLedgerSlot = preparedLedger.oldGeneration,
            oldLedgerHash = preparedLedger.oldHash,
            newLedgerSlot = preparedLedger.newGeneration,
            newLedgerHash = preparedLedger.newHash,
            newPackageDescriptorHash = preparedPackage.descriptorHash,
            newIndexDescriptorHash = preparedIndex.descriptorHash,
            newLedgerDescriptorHash = preparedLedger.descriptorHash,
        )
        // The record is written before any pointer moves. That way a crash during commitPrepared
        // leaves a journal that recover() can finish or roll back through ports.
        journal.begin(record)
        journal.advance(transactionId, ThreeEndReminderActivationStage.PREPARED_INDEX)
        journal.commitPrepared(transactionId, ports)
        // False means registration did not allow the journal to be cleared. A retry has been
        // recorded, the journal stays, and the steps below are skipped.
        if (!registerCommittedAndClear(transactionId)) return@locked
        // Ledger finalization and slot cleanup run only after the journal has been cleared.
        ThreeEndEstablishedReminderLedger(appContext).finalizeActivationMigration()
        packages.cleanupCommitted(preparedPackage)
        index.cleanupCommitted(preparedIndex)
        // Lets the injector interrupt right after cleanup, when the activation is already
        // complete.
        failures.checkpoint("activation.cleanup_completed")
    }

    /**
     * Without forcing, a state that the read gate reports as consistent or legacy returns true
     * with no work done.
     */
    fun rebuildIndexFromActive(expectedUserId: String): Boolean = rebuildIndexFromActive(
        expectedUserId = expectedUserId,
        forceCurrentGeneration = false,
    )

    /**
     * Rebuilds even when the read gate reports a consistent state. A blank fingerprint throws
     * IllegalArgumentException before the lock is taken.
     */
    fun forceRebuildIndexFromActive(
        expectedUserId: String,
        corruptionFingerprint: String,
    ): Boolean {
        require(corruptionFingerprint.isNotBlank()) {
            "reminder_index_corruption_fingerprint_required"
        }
        return rebuildIndexFromActive(
            expectedUserId = expectedUserId,
            forceCurrentGeneration = true,
        )
    }

    /**
     * Same transaction shape as activate, but the package candidate is re-prepared from the
     * currently active package rather than from a received series.
     */
    private fun rebuildIndexFromActive(
        expectedUserId: String,
        forceCurrentGeneration: Boolean,
    ): Boolean = ThreeEndReminderStateCoordinator.locked {
        check(recover()) { "reminder_activation_recovery_deferred" }
        // forceCurrentGeneration skips only this shortcut. The journal flow below is identical in
        // both cases.
        if (!forceCurrentGeneration &&
            ThreeEndReminderActivationReadGate.isConsistentOrLegacy(appContext)
        ) return@locked true
        val transactionId = UUID.randomUUID().toString()
        // Any exception from preparing the current package becomes false, with nothing journaled.
        // The pair holds the prepared package and a snapshot whose series feeds the index.
        val prepared = runCatching {
            packages.prepareCurrentForIndexRebuild(expectedUserId, transactionId)
        }.getOrNull() ?: return@locked false
        val preparedPackage = prepared.first
        // The user id comes from the caller. The application id comes from the active snapshot's
        // manifest.
        val preparedIndex = ThreeEndEstablishedReminderRuntime.prepareIndexCandidate(
            appContext = appContext,
            packages = prepared.second.series.packages,
            userId = expectedUserId,
            applicationId = prepared.second.series.manifest.applicationId,
            transactionId = transactionId,
            packageHash = preparedPackage.newHash,
        )
        val preparedLedger = ThreeEndEstablishedReminderLedger(appContext)
            .prepareActivationCandidate(
                transactionId,
                index.preparedIdentityBucketMap(preparedIndex),
            )
        // Unlike activate, no cross-check of transaction id, package hash and info revision
        // between the two candidates is done here.
        require(packages.verifyPrepared(preparedPackage) && index.verifyPrepared(preparedIndex)) {
            "reminder_rebuild_candidate_invalid"
        }
        val record = ThreeEndReminderActivationRecord(
            transactionId = transactionId,
            stage = ThreeEndReminderActivationStage.PREPARED_PACKAGE,
            bindingHash = preparedIndex.bindingHash,
            infoRevision = preparedPackage.infoRevision,
            oldPackageSlot = preparedPackage.oldSlot,
            oldPackageHash = preparedPackage.oldHash,
            newPackageSlot = preparedPackage.newSlot,
            newPackageHash = preparedPackage.newHash,
            oldIndexSlot = preparedIndex.oldSlot,
            oldIndexHash = preparedIndex.oldHash,
            newIndexSlot = preparedIndex.newSlot,
            newIndexHash = preparedIndex.newHash,
            oldLedgerSlot = preparedLedger.oldGeneration,
            oldLedgerHash = preparedLedger.oldHash,
            newLedgerSlot = preparedLedger.newGeneration,
            newLedgerHash = preparedLedger.newHash,
            newPackageDescriptorHash = preparedPackage.descriptorHash,
            newIndexDescriptorHash = preparedIndex.descriptorHash,
            newLedgerDescriptorHash = preparedLedger.descriptorHash,
        )
        // The same begin, advance and commit order as activate, so recover() handles an
        // interrupted rebuild in the same way.
        journal.begin(record)
        journal.advance(transactionId, ThreeEndReminderActivationStage.PREPARED_INDEX)
        journal.commitPrepared(transactionId, ports)
        // A deferred registration returns false and leaves the journal for recover().
        if (!registerCommittedAndClear(transactionId)) return@locked false
        ThreeEndEstablishedReminderLedger(appContext).finalizeActivationMigration()
        // Cleanup runs only once the journal has been cleared.
        index.cleanupCommitted(preparedIndex)
        packages.cleanupCommitted(preparedPackage)
        true
    }

    /**
     * Runs in phases: presentation continuations, the committed legacy baseline branch, reading or
     * migrating the journal, baseline-guarded journal recovery, then gated registration. It
     * returns true when nothing is pending and false when registration or migration has been
     * deferred.
     */
    fun recover(): Boolean = ThreeEndReminderStateCoordinator.locked {
        val presentationStore =
            ThreeEndReminderActivePresentationStore(appContext)
        // Results from resumed terminalizations and recovered transient presentations are handled
        // as one list.
        val presentationResults =
            presentationStore.resumeTerminalizations() +
                presentationStore.recoverTransientPresentations()
        // For each result, receipts are enqueued and registration continued. The continuation is
        // completed only when the receipts were durable, and it is passed whether registration may
        // be cleared. Registration runs even when the receipts were not durable.
        presentationResults.forEach { result ->
            val durable = ThreeEndEstablishedReminderRuntime
                .enqueueAcknowledgementReceipts(appContext, result)
            val registrationClearable =
                registration.continueAfterTerminal(result)
            if (durable) {
                presentationStore.completeTerminalContinuationIfDurable(
                    result,
                    registrationClearable,
                )
            }
        }
        // Revocation is resumed after every presentation result has been handled.
        presentationStore.resumeRevocation()
        // This check builds a new journal without the failure injector. Direct terminal
        // continuation resumes only when no activation journal exists.
        if (ThreeEndReminderActivationJournal(appContext).read() == null) {
            ThreeEndEstablishedReminderRuntime.resumeDirectTerminalContinuation(appContext)
        }
        // A COMMITTED baseline means a legacy migration already reached commit. What remains is
        // verification and cleanup.
        val committedBaseline = legacyBaseline.read()
            ?.takeIf { it.state == ThreeEndReminderLegacyBaselineState.COMMITTED }
        if (committedBaseline != null) {
            // The seal must exist and must match the baseline's final slots and hashes, the live
            // pointers, the live bindings and the authority fields. Any difference throws rather
            // than cleaning up.
            val seal = requireNotNull(pairSeal.read()) {
                "reminder_legacy_committed_pair_seal_missing"
            }
            val activePackage = requireNotNull(packages.activeTransactionBinding())
            val activeIndex = requireNotNull(index.activeTransactionBinding())
            val ledgerStore =
                ThreeEndEstablishedReminderLedger(appContext)
            require(
                seal.transactionId == committedBaseline.migrationTx &&
                    seal.packageSlot == committedBaseline.finalPackageSlot &&
                    seal.packageHash == committedBaseline.finalPackageHash &&
                    seal.indexSlot == committedBaseline.finalIndexSlot &&
                    seal.indexHash == committedBaseline.finalIndexHash &&
                    seal.ledgerSlot == committedBaseline.finalLedgerSlot &&
                    seal.ledgerHash == committedBaseline.finalLedgerHash &&
                    activePackage.transactionId == committedBaseline.migrationTx &&
                    activeIndex.transactionId == committedBaseline.migrationTx &&
                    seal.packageSlot == packages.activeSlot() &&
                    seal.indexSlot == index.activeSlot() &&
                    seal.ledgerSlot == ledger.activeSlot() &&
                    ledger.slotHash(seal.ledgerSlot) == seal.ledgerHash &&
                    seal.packageHash == activePackage.packageHash &&
                    seal.indexHash == activeIndex.indexHash &&
                    seal.bindingHash == activeIndex.bindingHash &&
                    seal.origin == committedBaseline.origin &&
                    seal.userId == committedBaseline.userId &&
                    seal.applicationId == committedBaseline.applicationId &&
                    seal.informationNumber ==
                    committedBaseline.informationNumber &&
                    seal.infoRevision == committedBaseline.infoRevision &&
                    seal.infoHash == committedBaseline.infoHash
            ) { "reminder_legacy_committed_pair_invalid" }
            // A journal can remain here if markCommitted ran in beforeDurableClear but the journal
            // was not cleared afterwards. It must then be the migration transaction at COMMITTED.
            val remainingJournal = journal.read()
            if (remainingJournal != null) {
                require(
                    remainingJournal.transactionId ==
                        committedBaseline.migrationTx &&
                        remainingJournal.stage ==
                        ThreeEndReminderActivationStage.COMMITTED
                ) { "reminder_legacy_committed_journal_mismatch" }
                // Registration is retried here without the retry schedule. A deferral returns
                // false and keeps the baseline for the next call.
                if (!registerCommittedAndClear(committedBaseline.migrationTx)) {
                    return@locked false
                }
            }
            // When a legacy ledger source still exists, its kind, source hash and schema version
            // must match what was captured before the ledger is finalized.
            if (ledgerStore.hasLegacyBaselineSource()) {
                val evidence = ledgerStore.legacyBaselineEvidence()
                require(
                    evidence.kind == committedBaseline.ledgerKind &&
                        evidence.sourceHash ==
                        committedBaseline.ledgerSourceHash &&
                        evidence.schemaVersion ==
                        committedBaseline.ledgerSchemaVersion
                ) { "reminder_legacy_committed_source_changed" }
                ledgerStore.finalizeActivationMigration()
            }
            // Both cleanups report success as a Boolean. A false result throws, so the next
            // recover() reaches this branch again.
            check(journal.clearPreservedLegacySource()) {
                "reminder_activation_legacy_source_cleanup_pending"
            }
            check(
                legacyBaseline.clearCommitted(committedBaseline.migrationTx)
            ) { "reminder_legacy_baseline_cleanup_pending" }
            // The end state has no journal, no legacy source and no baseline, and the read gate
            // reports a consistent or legacy state.
            require(
                journal.read() == null &&
                    journal.readLegacySource() == null &&
                    legacyBaseline.read() == null &&
                    ThreeEndReminderActivationReadGate.isConsistentOrLegacy(
                        appContext,
                    )
            ) { "reminder_legacy_committed_cleanup_incomplete" }
            return@locked true
        }

        // A journal that cannot be parsed is treated as legacy format. Its source is preserved for
        // migration, and if there is nothing to preserve the original read failure is rethrown.
        val readJournal = runCatching { journal.read() }
        if (readJournal.isFailure) {
            val source = journal.preserveLegacySource()
                ?: throw requireNotNull(readJournal.exceptionOrNull())
            return@locked migrateLegacyJournal(source)
        }
        // With no journal, a source preserved earlier may still await migration, for example after
        // a crash during a previous migration. Otherwise nothing is pending and the retry schedule
        // is cleared.
        val record = readJournal.getOrNull() ?: run {
            journal.readLegacySource()?.let { source ->
                return@locked migrateLegacyJournal(source)
            }
            registrationRetry.clear()
            return@locked true
        }
        // A non-committed baseline for this record's transaction marks the record as produced by a
        // legacy migration.
        val recoveryBaseline = legacyBaseline.read()
            ?.takeIf {
                it.state != ThreeEndReminderLegacyBaselineState.COMMITTED &&
                    it.migrationTx == record.transactionId
            }
        // If the migration record cannot be reconciled, the pointers return to the baseline pair
        // and the migration restarts from the preserved source.
        if (recoveryBaseline != null) runCatching {
            reconcileLegacyV2Journaled(record)
        }.onFailure {
            return@locked restoreLegacyBaselineAndRetry(recoveryBaseline)
        }
        // When journal recovery fails, a matching baseline turns the failure into a restore and
        // retry. Without one, the failure is rethrown.
        val decision = runCatching { journal.recover(ports) }.getOrElse { failure ->
            val baseline = legacyBaseline.read()
                ?.takeIf {
                    it.state != ThreeEndReminderLegacyBaselineState.COMMITTED &&
                        it.migrationTx == record.transactionId
                } ?: throw failure
            return@locked restoreLegacyBaselineAndRetry(baseline)
        }
        // BLOCKED with no matching baseline raises IllegalStateException, since no generation is
        // left to fall back on.
        if (decision == ThreeEndReminderRecoveryDecision.BLOCKED) {
            val baseline = legacyBaseline.read()
                ?.takeIf {
                    it.state != ThreeEndReminderLegacyBaselineState.COMMITTED &&
                        it.migrationTx == record.transactionId
                } ?: error("reminder_activation_no_consistent_generation")
            return@locked restoreLegacyBaselineAndRetry(baseline)
        }
        // requireNotNull throws if journal.recover left no record.
        val current = requireNotNull(journal.read())
        // Until the recorded retry is due, recover returns false. activate and the rebuild methods
        // then fail with recovery_deferred.
        if (!registrationRetry.isDue(
                current.transactionId,
                System.currentTimeMillis(),
            )
        ) return@locked false
        registerCommittedAndClear(current.transactionId)
    }

    /**
     * Seals the committed triple and then lets ThreeEndReminderCommittedActivation register and
     * clear the journal. For a legacy migration, the beforeDurableClear hook proves V2_JOURNALED
     * and marks the baseline COMMITTED with the seal. Because this happens before the journal is
     * cleared, the committed branch of recover can finish cleanup after a crash.
     */
    private fun registerCommittedAndClear(transactionId: String): Boolean {
        val record = requireNotNull(journal.read())
        // The seal has to be written before registerAndClear, because markCommitted inside the
        // hook reads it with requireNotNull.
        writeAndVerifyPairSeal(record)
        val outcome = ThreeEndReminderCommittedActivation(
            journal = journal.recordPort(),
            registration = registration::register,
            failures = failures::checkpoint,
            beforeDurableClear = { committed ->
                val baseline =
                    legacyBaseline.read()?.takeIf {
                        it.migrationTx == committed.transactionId
                    }
                if (baseline != null) {
                    reconcileLegacyV2Journaled(committed)
                    legacyBaseline.markCommitted(
                        committed.transactionId,
                        requireNotNull(pairSeal.read()),
                    )
                }
            },
        ).registerAndClear(transactionId)
        // Only a clearable outcome resets the retry schedule.
        if (outcome.canClearJournal) {
            registrationRetry.clear()
            // The preserved legacy source is cleared here only when no baseline remains. With a
            // baseline, migrateLegacyJournal or recover's committed branch clears it.
            check(
                legacyBaseline.read() != null ||
                    journal.clearPreservedLegacySource()
            ) { "reminder_activation_legacy_source_cleanup_pending" }
            // While the journal stood, the index read gate kept registration from recording the
            // bucket's "scheduled" receipts; registering it again now records them.
            if (outcome == ThreeEndReminderRegistrationOutcome.REGISTERED) {
                ThreeEndEstablishedReminderRuntime.registerCurrentActiveBucket(appContext)
            }
            return true
        }
        // Any other outcome records the reason and the current time for isDue and leaves the
        // journal in place.
        registrationRetry.record(
            transactionId = transactionId,
            reason = outcome,
            now = System.currentTimeMillis(),
        )
        return false
    }

    /**
     * Live pointers and bindings must match the record's new side before the seal is written, so a
     * seal never describes a pair that is not active.
     */
    private fun writeAndVerifyPairSeal(
        record: ThreeEndReminderActivationRecord,
    ) {
        val activePackage = requireNotNull(packages.activeTransactionBinding())
        val activeIndex = requireNotNull(index.activeTransactionBinding())
        require(
            packages.activeSlot() == record.newPackageSlot &&
                index.activeSlot() == record.newIndexSlot &&
                ledger.activeSlot() == record.newLedgerSlot &&
                ledger.slotHash(record.newLedgerSlot) ==
                record.newLedgerHash &&
                activePackage.transactionId == record.transactionId &&
                activeIndex.transactionId == record.transactionId &&
                activePackage.packageHash == record.newPackageHash &&
                activeIndex.packageHash == record.newPackageHash &&
                activeIndex.indexHash == record.newIndexHash &&
                activeIndex.bindingHash == record.bindingHash
        ) { "reminder_activation_committed_pair_mismatch" }
        // Slots, hashes and binding hash come from the record. Origin, user, application and info
        // fields come from the active index binding.
        pairSeal.write(
            ThreeEndReminderCommittedPairSeal.Value(
                packageSlot = record.newPackageSlot,
                indexSlot = record.newIndexSlot,
                transactionId = record.transactionId,
                packageHash = record.newPackageHash,
                indexHash = record.newIndexHash,
                ledgerSlot = record.newLedgerSlot,
                ledgerHash = record.newLedgerHash,
                bindingHash = record.bindingHash,
                origin = activeIndex.authorityOrigin,
                userId = activeIndex.userId,
                applicationId = activeIndex.applicationId,
                informationNumber = activeIndex.informationNumber,
                infoRevision = activeIndex.infoRevision,
                infoHash = activeIndex.infoHash,
            ),
        )
        // The seal is read back so that an unreadable write fails here, not later in recover's
        // committed branch.
        require(pairSeal.read() != null) {
            "reminder_activation_pair_seal_unreadable"
        }
    }

    /**
     * Chooses which pair in the legacy record is consistent for its stage and captures a baseline.
     * It then re-activates that pair into the opposite slots under a transaction id derived from
     * the source hash, so a failed attempt can be rolled back and retried.
     */
    private fun migrateLegacyJournal(
        source: ThreeEndReminderLegacyActivationSource,
    ): Boolean {
        // newPair is true when both new slots on disk still hold the recorded hashes.
        val newPair = packages.slotHash(source.newPackageSlot) == source.newPackageHash &&
            index.slotHash(source.newIndexSlot) == source.newIndexHash
        // oldPair is false whenever either old slot is null, as in a first activation.
        val oldPair = source.oldPackageSlot?.let { packageSlot ->
            source.oldIndexSlot?.let { indexSlot ->
                packages.slotHash(packageSlot) == source.oldPackageHash &&
                    index.slotHash(indexSlot) == source.oldIndexHash
            }
        } ?: false
        val activePackage = packages.activeSlot()
        val activeIndex = index.activeSlot()
        val activeNew = activePackage == source.newPackageSlot &&
            activeIndex == source.newIndexSlot
        val activeOld = activePackage == source.oldPackageSlot &&
            activeIndex == source.oldIndexSlot
        // Prepared stages and ROLLED_BACK_COMMITTED target the old pair and COMMITTED targets the
        // new pair. COMMITTING targets the new pair only if both of its pointers are already
        // active.
        val readTarget = when (source.stage) {
            ThreeEndReminderActivationStage.PREPARED_PACKAGE,
            ThreeEndReminderActivationStage.PREPARED_INDEX,
            -> false
            ThreeEndReminderActivationStage.COMMITTING -> activeNew
            ThreeEndReminderActivationStage.COMMITTED -> true
            ThreeEndReminderActivationStage.ROLLED_BACK_COMMITTED -> false
        }
        // A commit interrupted between pointers: neither pair is active, fall back to the valid old pair.
        val recoverSplitToOld = source.stage == ThreeEndReminderActivationStage.COMMITTING &&
            !activeNew && !activeOld && oldPair
        // The new pair must be intact and active. The old pair must be intact and either active or
        // in the split case.
        val targetIsValid = if (readTarget) {
            newPair && activeNew
        } else {
            oldPair && (activeOld || recoverSplitToOld)
        }
        require(
            targetIsValid
        ) { "reminder_activation_legacy_stage_pointer_mismatch" }
        val packageSlot = when {
            readTarget -> source.newPackageSlot
            oldPair -> source.oldPackageSlot
            else -> null
        } ?: error("reminder_activation_legacy_no_consistent_package")
        val packageHash = (if (readTarget) source.newPackageHash else source.oldPackageHash)
            ?: error("reminder_activation_legacy_package_hash_missing")
        val indexSlot = when {
            readTarget -> source.newIndexSlot
            oldPair -> source.oldIndexSlot
            else -> null
        } ?: error("reminder_activation_legacy_no_consistent_index")
        val indexHash = (if (readTarget) source.newIndexHash else source.oldIndexHash)
            ?: error("reminder_activation_legacy_index_hash_missing")
        // The destination is the slot not holding the chosen pair. For example, package "b" with
        // index 1 gives destination "a" and 0, while "a" with 0 gives "b" and 1.
        val targetPackageSlot = if (packageSlot == "a") "b" else "a"
        val targetIndexSlot = if (indexSlot == 0) 1 else 0
        val presentationStore =
            ThreeEndReminderActivePresentationStore(appContext)
        // Candidates are prepared into these destination slots, so none of them may be retained by
        // an active presentation.
        require(
            !presentationStore.retainsPackageSlot(targetPackageSlot) &&
                !presentationStore.retainsIndexSlot(targetIndexSlot)
        ) { "reminder_activation_legacy_destination_unsafe" }
        // nameUUIDFromBytes is deterministic. The same source hash always yields the same
        // migration id, so a retry after restoreLegacyBaselineAndRetry matches the baseline's
        // migrationTx.
        val transactionId = UUID.nameUUIDFromBytes(
            "three-reminder-legacy-migration:${source.sourceHash}"
                .toByteArray(Charsets.UTF_8),
        ).toString()
        // The package binding and the index binding of the chosen pair must agree with each other
        // and with the source's binding hash before anything is captured.
        val packageAuthority = requireNotNull(packages.slotTransactionBinding(packageSlot))
        val indexAuthority = index.slotTransactionBinding(
            slot = indexSlot,
            expectedIndexHash = indexHash,
        )
        require(
            packageAuthority.userId == indexAuthority.userId &&
                packageAuthority.applicationId ==
                indexAuthority.applicationId &&
                packageAuthority.informationNumber ==
                indexAuthority.informationNumber &&
                packageAuthority.infoRevision ==
                indexAuthority.infoRevision &&
                packageAuthority.infoHash == indexAuthority.infoHash &&
                indexAuthority.bindingHash == source.bindingHash
        ) { "reminder_activation_legacy_authority_mismatch" }
        val ledgerEvidence = ThreeEndEstablishedReminderLedger(appContext)
            .legacyBaselineEvidence()
        // The baseline is captured before any pointer moves. It stores the pointers as they were
        // found, before the split restore below.
        val baseline = ThreeEndReminderLegacyBaseline(
            sourceHash = source.sourceHash,
            originalStage = source.stage,
            packageSlot = packageSlot,
            packageHash = packageHash,
            indexSlot = indexSlot,
            indexHash = indexHash,
            bindingHash = source.bindingHash,
            origin = indexAuthority.authorityOrigin,
            userId = indexAuthority.userId,
            applicationId = indexAuthority.applicationId,
            informationNumber = indexAuthority.informationNumber,
            infoRevision = indexAuthority.infoRevision,
            infoHash = indexAuthority.infoHash,
            capturedPackagePointer = activePackage,
            capturedIndexPointer = activeIndex,
            ledgerKind = ledgerEvidence.kind,
            ledgerSourceHash = ledgerEvidence.sourceHash,
            ledgerSchemaVersion = ledgerEvidence.schemaVersion,
            migrationTx = transactionId,
            state = ThreeEndReminderLegacyBaselineState.CAPTURED,
        )
        legacyBaseline.capture(baseline)
        // In the split case, both pointers return to the old pair only after the baseline is
        // recorded.
        if (recoverSplitToOld) {
            packages.restoreSlot(baseline.packageSlot)
            index.restoreSlot(baseline.indexSlot)
        }
        // Checked again after the possible restore, since restoring changes the active slots.
        require(
            targetPackageSlot != packages.activeSlot() &&
                index.activeSlot() != targetIndexSlot
        ) { "reminder_activation_legacy_destination_is_active" }
        // The expected user id is read from the slot's own binding, not taken from a caller.
        val (preparedPackage, preparedSnapshot) = packages.prepareVerifiedSlotForMigration(
            expectedUserId = snapshotUserIdFromSlot(packageSlot),
            slot = packageSlot,
            hash = packageHash,
            transactionId = transactionId,
            bindingHash = source.bindingHash,
            targetSlot = targetPackageSlot,
        )
        // The old index side is set explicitly to the chosen pair and the candidate is placed into
        // the destination slot.
        val preparedIndex =
            ThreeEndEstablishedReminderRuntime.prepareIndexCandidate(
                appContext = appContext,
                packages = preparedSnapshot.series.packages,
                userId = preparedSnapshot.series.manifest.userId,
                applicationId = preparedSnapshot.series.manifest.applicationId,
                transactionId = transactionId,
                packageHash = preparedPackage.newHash,
                oldIndexSlot = indexSlot,
                oldIndexHash = indexHash,
                targetIndexSlot = targetIndexSlot,
            )
        val preparedLedger = ThreeEndEstablishedReminderLedger(appContext)
            .prepareActivationCandidate(
                transactionId,
                index.preparedIdentityBucketMap(preparedIndex),
            )
        require(
            packages.verifyPrepared(preparedPackage) &&
                index.verifyPrepared(preparedIndex)
        ) { "reminder_activation_legacy_candidates_invalid" }
        // The new ledger generation is checked on disk before the baseline is advanced.
        ledger.requireValidGeneration(
            preparedLedger.newGeneration,
            preparedLedger.newHash,
        )
        // The baseline advances to CANDIDATES_READY only if it is still CAPTURED.
        legacyBaseline.read()
            ?.takeIf { it.state == ThreeEndReminderLegacyBaselineState.CAPTURED }
            ?.let {
                legacyBaseline.advance(
                    transactionId,
                    ThreeEndReminderLegacyBaselineState.CANDIDATES_READY,
                )
            }
        // The old side is the chosen legacy pair, not whatever the stores reported, so a rollback
        // returns to it.
        val record = ThreeEndReminderActivationRecord(
            transactionId = transactionId,
            stage = ThreeEndReminderActivationStage.PREPARED_PACKAGE,
            bindingHash = preparedIndex.bindingHash,
            infoRevision = preparedPackage.infoRevision,
            oldPackageSlot = packageSlot,
            oldPackageHash = packageHash,
            newPackageSlot = preparedPackage.newSlot,
            newPackageHash = preparedPackage.newHash,
            oldIndexSlot = indexSlot,
            oldIndexHash = indexHash,
            newIndexSlot = preparedIndex.newSlot,
            newIndexHash = preparedIndex.newHash,
            oldLedgerSlot = preparedLedger.oldGeneration,
            oldLedgerHash = preparedLedger.oldHash,
            newLedgerSlot = preparedLedger.newGeneration,
            newLedgerHash = preparedLedger.newHash,
            newPackageDescriptorHash = preparedPackage.descriptorHash,
            newIndexDescriptorHash = preparedIndex.descriptorHash,
            newLedgerDescriptorHash = preparedLedger.descriptorHash,
        )
        // The journal is begun before the baseline reaches V2_JOURNALED. A crash between the two
        // leaves CANDIDATES_READY with a record, which reconcileLegacyV2Journaled validates and
        // advances.
        journal.begin(record)
        legacyBaseline.read()
            ?.takeIf { it.state == ThreeEndReminderLegacyBaselineState.CANDIDATES_READY }
            ?.let {
                legacyBaseline.advance(
                    transactionId,
                    ThreeEndReminderLegacyBaselineState.V2_JOURNALED,
                )
            }
        journal.advance(transactionId, ThreeEndReminderActivationStage.PREPARED_INDEX)
        journal.commitPrepared(transactionId, ports)
        // A deferred registration returns false. The journal and baseline stay in place for
        // recover().
        if (!registerCommittedAndClear(transactionId)) return false
        ThreeEndEstablishedReminderLedger(appContext)
            .finalizeActivationMigration()
        // The source and baseline are cleared before slot cleanup. A failed clear throws, and
        // recover's committed branch repeats it.
        check(journal.clearPreservedLegacySource()) {
            "reminder_activation_legacy_source_cleanup_pending"
        }
        check(legacyBaseline.clearCommitted(transactionId)) {
            "reminder_legacy_baseline_cleanup_pending"
        }
        packages.cleanupCommitted(preparedPackage)
        index.cleanupCommitted(preparedIndex)
        return true
    }

    /**
     * With no baseline there is nothing to reconcile. Otherwise the baseline must belong to this
     * record. A CANDIDATES_READY baseline is advanced once the record's candidates validate, and
     * the result must be V2_JOURNALED or COMMITTED.
     */
    private fun reconcileLegacyV2Journaled(
        record: ThreeEndReminderActivationRecord,
    ) {
        val baseline = legacyBaseline.read() ?: return
        require(baseline.migrationTx == record.transactionId)
        if (baseline.state == ThreeEndReminderLegacyBaselineState.CANDIDATES_READY) {
            ports.requireValidPrepared(record)
            legacyBaseline.advance(
                record.transactionId,
                ThreeEndReminderLegacyBaselineState.V2_JOURNALED,
            )
        }
        require(
            legacyBaseline.read()?.state in setOf(
                ThreeEndReminderLegacyBaselineState.V2_JOURNALED,
                ThreeEndReminderLegacyBaselineState.COMMITTED,
            )
        ) { "reminder_legacy_baseline_v2_journal_unproven" }
    }

    /**
     * Rolls back a non-committed migration. It checks that the baseline pair and the ledger source
     * are unchanged, restores the package and index pointers, clears the ledger pointer, retires
     * the migration journal and resets the baseline, then reruns migrateLegacyJournal from the
     * preserved source.
     */
    private fun restoreLegacyBaselineAndRetry(
        baseline: ThreeEndReminderLegacyBaseline,
    ): Boolean {
        require(baseline.state != ThreeEndReminderLegacyBaselineState.COMMITTED)
        // The baseline pair must still hold its recorded hashes on disk, since it becomes active
        // again below.
        require(
            packages.slotHash(baseline.packageSlot) == baseline.packageHash &&
                index.slotHash(baseline.indexSlot) == baseline.indexHash
        ) { "reminder_legacy_baseline_canonical_generation_invalid" }
        val packageAuthority = requireNotNull(
            packages.slotTransactionBinding(baseline.packageSlot),
        )
        val indexAuthority = index.slotTransactionBinding(
            slot = baseline.indexSlot,
            expectedIndexHash = baseline.indexHash,
        )
        // Both bindings must match every authority field captured in the baseline, and the index
        // must also match its binding hash.
        require(
            packageAuthority.userId == baseline.userId &&
                packageAuthority.applicationId ==
                baseline.applicationId &&
                packageAuthority.informationNumber ==
                baseline.informationNumber &&
                packageAuthority.infoRevision == baseline.infoRevision &&
                packageAuthority.infoHash == baseline.infoHash &&
                indexAuthority.userId == baseline.userId &&
                indexAuthority.applicationId == baseline.applicationId &&
                indexAuthority.informationNumber ==
                baseline.informationNumber &&
                indexAuthority.infoRevision == baseline.infoRevision &&
                indexAuthority.infoHash == baseline.infoHash &&
                indexAuthority.bindingHash == baseline.bindingHash
        ) { "reminder_legacy_baseline_canonical_authority_invalid" }
        val ledgerStore =
            ThreeEndEstablishedReminderLedger(appContext)
        // A LEGACY_SP ledger must still have its source with unchanged evidence. Any other kind
        // must have no legacy source at all.
        if (baseline.ledgerKind == ThreeEndReminderLegacyLedgerKind.LEGACY_SP) {
            require(ledgerStore.hasLegacyBaselineSource())
            ledgerStore.legacyBaselineEvidence().let { evidence ->
                require(
                    evidence.kind == baseline.ledgerKind &&
                        evidence.sourceHash == baseline.ledgerSourceHash &&
                        evidence.schemaVersion == baseline.ledgerSchemaVersion
                ) { "reminder_legacy_baseline_source_invalid" }
            }
        } else {
            require(!ledgerStore.hasLegacyBaselineSource())
        }
        packages.restoreSlot(baseline.packageSlot)
        index.restoreSlot(baseline.indexSlot)
        // The ledger pointer is restored to null rather than to a captured slot.
        ledger.restoreSlot(null)
        require(journal.clearRecovered(baseline.migrationTx)) {
            "reminder_legacy_v2_journal_retire_failed"
        }
        // The baseline is reset for this transaction before the retry, which reuses the same id
        // derived from the source hash.
        legacyBaseline.resetCaptured(baseline.migrationTx)
        val source = requireNotNull(journal.readLegacySource()) {
            "reminder_activation_legacy_source_missing"
        }
        // The preserved source must be the one the baseline was captured from.
        require(source.sourceHash == baseline.sourceHash)
        return migrateLegacyJournal(source)
    }

    /**
     * Reads the user id from the slot's package binding. A missing binding raises
     * IllegalStateException.
     */
    private fun snapshotUserIdFromSlot(slot: String): String = packages.slotTransactionBinding(slot)
        ?.userId
        ?: error("reminder_activation_legacy_package_binding_missing")
}
