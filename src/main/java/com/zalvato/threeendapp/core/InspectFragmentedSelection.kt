/*
 * Reads a fragmented entry selection from the store only while the global active generation still
 * equals the stamp captured at construction. If another generation has become active since then,
 * the store is not read at all.
 */
package com.zalvato.threeendapp.core

internal class InspectFragmentedSelection(
    private val generationStamp: Long,
    private val store: ThreeEndGanzhiFrameSeriesStore,
    private val generationId: String,
    private val manifest: ThreeEndGanzhiFrameSeriesManifest,
    private val epochMillis: Long,
    private val leadMinutes: Int,
) : () -> ThreeEndGanzhiFrameEntrySelection? {
    override fun invoke(): ThreeEndGanzhiFrameEntrySelection? =
        if (ThreeEndGanzhiFrameSeriesStore.ACTIVE_GENERATION.get() == generationStamp) {
            store.readFragmentedSelectionLocked(
                generationId,
                manifest,
                epochMillis,
                leadMinutes,
            )
        } else {
            // A stale stamp gives null, the same value as a read that found no selection.
            null
        }
}
