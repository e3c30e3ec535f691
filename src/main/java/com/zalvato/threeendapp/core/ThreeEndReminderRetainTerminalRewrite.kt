package com.zalvato.threeendapp.core

/**
 * Decision logic for rewriting the reminder ledger down to its retained entries.
 *
 * Write failures are not absorbed, except a `pair_unverified` failure: then the
 * ledger cannot be verified and is discarded as a whole.
 */
object ThreeEndReminderRetainTerminalRewrite {

    internal const val PAIR_UNVERIFIED = "reminder_activation_pair_unverified"

    enum class Outcome { UNCHANGED, REWRITTEN, DISCARDED_UNVERIFIABLE }

    /**
     * @param all the ledger as loaded
     * @param retained the entries worth keeping
     * @param write persists [retained]; a [PAIR_UNVERIFIED] failure discards all entries
     * @param discardUnverifiable discards the ledger after a [PAIR_UNVERIFIED] failure
     * @param log one diagnostic line, emitted only when the ledger is discarded
     */
    fun <T> apply(
        all: List<T>,
        retained: List<T>,
        write: (List<T>) -> Unit,
        discardUnverifiable: () -> Unit,
        log: (String) -> Unit,
    ): Outcome {
        // Only sizes are compared, so retained is expected to be drawn from all. Equal sizes skip
        // the write entirely.
        if (retained.size == all.size) return Outcome.UNCHANGED
        return try {
            write(retained)
            Outcome.REWRITTEN
        } catch (error: IllegalArgumentException) {
            // Only this exact message is absorbed. Other IllegalArgumentExceptions and all other
            // exception types propagate.
            if (error.message != PAIR_UNVERIFIED) throw error
            // The ledger cannot be verified, so none of it is kept.
            log(
                "reminder_ledger_residue_discarded:pair_unverified " +
                    "entries=${all.size} nonTerminal=${all.size - retained.size}",
            )
            // Logged first. A failure in discarding propagates instead of returning an outcome.
            discardUnverifiable()
            Outcome.DISCARDED_UNVERIFIABLE
        }
    }

    // A present seal may be removed only when no journal is pending and the pair is inconsistent.
    fun staleSealRemovable(
        journalPending: Boolean,
        pairConsistent: Boolean,
        sealPresent: Boolean,
    ): Boolean = sealPresent && !journalPending && !pairConsistent
}
