/*
 * Gates reads of the committed reminder package and index. A caller first checks that no
 * activation journal, legacy source or legacy baseline is pending. It then checks that the
 * committed-pair seal matches the active slots and transaction bindings of the series store, event
 * index and ledger. On success it gets back the seal's transaction id and hashes as a token. Every
 * storage object is built from the Context on each call, so nothing carries over between checks.
 */
package com.zalvato.threeendapp.core

import android.content.Context

object ThreeEndReminderActivationReadGate {
    /**
     * Holds three seal fields and is built only after the structural check passes.
     */
    data class VerifiedPairToken(
        val transactionId: String,
        val packageHash: String,
        val indexHash: String
    )

    /**
     * Throws IllegalArgumentException while any of the three stores still holds an entry; per its
     * message, recovery must run first.
     */
    fun requireNoCommitInProgress(context: Context) {
        val journal = ThreeEndReminderActivationJournal(context)
        require(
            journal.read() == null &&
                journal.readLegacySource() == null &&
                ThreeEndReminderLegacyBaselineStore(context).read() == null
        ) { "reminder_activation_recovery_required" }
    }

    /**
     * The seal is read a second time here, and requireNotNull throws if that read returns null.
     */
    fun requireVerifiedPairStructural(context: Context): VerifiedPairToken {
        requireNoCommitInProgress(context)
        require(isConsistentOrLegacy(context)) { "reminder_activation_pair_unverified" }
        val seal = requireNotNull(ThreeEndReminderCommittedPairSeal(context).read())
        return VerifiedPairToken(
            transactionId = seal.transactionId,
            packageHash = seal.packageHash,
            indexHash = seal.indexHash
        )
    }

    /**
     * Returns true only when no journal exists, a seal exists, both bindings are present and
     * agree, and every seal field equals its live counterpart. The ledger's active slot and slot
     * hash are read from storage over the app files directory. The index origin must equal its
     * canonical form, so a non-canonical origin, or one that canonical rejects, gives false.
     */
    fun isConsistentOrLegacy(context: Context): Boolean {
        // Any read that throws makes the whole check false instead of propagating the error.
        val journal = runCatching { ThreeEndReminderActivationJournal(context).read() }.getOrElse { return false }
        // A journal that is still present means an activation is unfinished, so the pair is not
        // reported consistent.
        if (journal != null) return false
        val packages = ThreeEndReminderSeriesStore(context)
        val index = ThreeEndReminderEventIndex(context)
        val seal = runCatching { ThreeEndReminderCommittedPairSeal(context).read() }.getOrElse { return false }
        if (seal == null) return false
        val packageBinding = runCatching { packages.activeTransactionBinding() }.getOrElse { return false }
        val indexBinding = runCatching { index.activeTransactionBinding() }.getOrElse { return false }
        if (packageBinding == null || indexBinding == null) return false
        // Both bindings must name the same non-null transaction, and the index must carry a
        // non-null package hash equal to the package's.
        val packageTransactional = packageBinding.transactionId != null &&
            packageBinding.transactionId == indexBinding.transactionId &&
            indexBinding.packageHash != null &&
            packageBinding.packageHash == indexBinding.packageHash
        if (!packageTransactional) return false
        // The seal, the active slots and both bindings must all describe the same committed pair.
        return seal.packageSlot == packages.activeSlot() &&
            seal.indexSlot == index.activeSlot() &&
            seal.ledgerSlot ==
            ThreeEndReminderLedgerStorage(
                ThreeEndReminderSlotStorageCore(ThreeEndReminderAndroidAtomicStorage(context.applicationContext.filesDir)),
            ).activeSlot() &&
            seal.transactionId == packageBinding.transactionId &&
            seal.packageHash == packageBinding.packageHash &&
            seal.indexHash == indexBinding.indexHash &&
            seal.ledgerHash ==
            ThreeEndReminderLedgerStorage(
                ThreeEndReminderSlotStorageCore(ThreeEndReminderAndroidAtomicStorage(context.applicationContext.filesDir)),
            ).slotHash(seal.ledgerSlot) &&
            seal.bindingHash == indexBinding.bindingHash &&
            seal.origin == indexBinding.authorityOrigin &&
            seal.userId == indexBinding.userId &&
            seal.applicationId == indexBinding.applicationId &&
            seal.informationNumber == indexBinding.informationNumber &&
            seal.infoRevision == indexBinding.infoRevision &&
            seal.infoHash == indexBinding.infoHash &&
            packageBinding.userId == indexBinding.userId &&
            packageBinding.applicationId == indexBinding.applicationId &&
            packageBinding.informationNumber == indexBinding.informationNumber &&
            packageBinding.infoRevision == indexBinding.infoRevision &&
            packageBinding.infoHash == indexBinding.infoHash &&
            indexBinding.bindingHash.isNotBlank() &&
            indexBinding.indexHash.isNotBlank() &&
            runCatching { ThreeEndAuthorityOrigin.canonical(indexBinding.authorityOrigin) }.getOrNull() ==
            indexBinding.authorityOrigin
    }
}
