/*
 * Captures one stored frame snapshot, a server-time estimate and the verified timeline's identity
 * fields, producing a function of lead minutes that may return no snapshot.
 */
package com.zalvato.threeendapp.ui.flame2

import com.zalvato.threeendapp.core.ThreeEndGanzhiFrameSnapshot
import com.zalvato.threeendapp.core.ThreeEndGanzhiFrameSource
import com.zalvato.threeendapp.core.ThreeEndGanzhiFrameStoredSnapshot
import java.time.OffsetDateTime

internal class FrameSelector(
    private val frameStored: ThreeEndGanzhiFrameStoredSnapshot,
    private val estimatedServerNow: OffsetDateTime,
    private val state: AwakeFlame2DataBridge.VerifiedTimelineState,
    private val energyConfigHash: String,
    private val timelineBasisHash: String
) : (Int?) -> ThreeEndGanzhiFrameSnapshot? {
    /**
     * Only leadMinutes changes between calls; the other twelve arguments, including the
     * server-time estimate, are fixed at construction and passed by position to
     * selectValidSnapshot.
     */
    override fun invoke(leadMinutes: Int?): ThreeEndGanzhiFrameSnapshot? {
        return ThreeEndGanzhiFrameSource.selectValidSnapshot(
            frameStored,
            leadMinutes,
            estimatedServerNow,
            state.applicationId,
            state.infoRevision,
            state.infoHash,
            state.permissionLevel,
            state.ruleVersion,
            state.engineVersion,
            state.dataVersion,
            energyConfigHash,
            timelineBasisHash,
            state.locationHash
        )
    }
}
