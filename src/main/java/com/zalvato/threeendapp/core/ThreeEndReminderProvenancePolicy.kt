/*
 * Checks whether a reminder's provenance metadata matches the single accepted combination of
 * source standard, engine, presentation profile, version and hash.
 */
package com.zalvato.threeendapp.core

internal object ThreeEndReminderProvenancePolicy {
    const val SOURCE_STANDARD = "483"
    const val ENGINE_ID = "a483-strong-reminder-evaluator-v1"
    const val PRESENTATION_PROFILE_ID = "threeend-unified-reminder"
    const val PROFILE_VERSION = 1
    const val PROFILE_HASH = "463f233052e279b22b7de4f4751dd9ecd757ad51d47e9a65e136a37d8ec7f5a4"

    fun accepts(
        sourceStandard: String?,
        engineId: String?,
        presentationProfileId: String?,
        profileVersion: Int?,
        profileHash: String?
    ): Boolean {
        // Every field must equal its constant exactly, so any null or mismatch returns false, such
        // as profileVersion 2.
        return sourceStandard == SOURCE_STANDARD &&
            engineId == ENGINE_ID &&
            presentationProfileId == PRESENTATION_PROFILE_ID &&
            profileVersion == PROFILE_VERSION &&
            profileHash == PROFILE_HASH
    }
}
