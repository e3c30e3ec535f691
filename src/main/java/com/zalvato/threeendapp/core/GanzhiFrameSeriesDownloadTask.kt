/*
 * Wraps the gateway's Ganzhi frame series download as a no-argument task and logs its elapsed
 * milliseconds under a fixed lane name.
 */
package com.zalvato.threeendapp.core

import java.time.OffsetDateTime

private class GanzhiFrameSeriesDownloadTask(
    private val gateway: NetworkAccountGateway,
    private val api: ThreeEndApiClient,
    private val session: ThreeEndSession,
    private val serverNow: OffsetDateTime?,
) : () -> GanzhiFrameSeriesDownload {
    // Records the lane duration even when the download fails.
    override fun invoke(): GanzhiFrameSeriesDownload {
        val started = System.nanoTime()
        try {
            // serverNow must be non-null when the task runs. A null value throws before the
            // download starts, and the finally block still records the time.
            return gateway.downloadGanzhiFrameSeries(api, session, serverNow!!)
        } finally {
            val elapsedMs = (System.nanoTime() - started) / 1_000_000L
            if (elapsedMs >= 0L) {
                ThreeEndUnpackPerfLog.record("ganzhi_frame_series_lane", elapsedMs)
            }
        }
    }
}
