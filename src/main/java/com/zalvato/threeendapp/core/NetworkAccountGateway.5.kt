package com.zalvato.threeendapp.core

import android.content.Context
import android.os.SystemClock
import java.time.OffsetDateTime
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

internal class NetworkAccountGateway(
    private val appContext: Context,
    private val gate: ThreeEndNetworkGate,
    private val ganzhiFrameSeries: ThreeEndGanzhiFrameSeriesStore,
    internal val flame2Series: ThreeEndFlame2TimelineSeriesStore,
) : ThreeEndAccountGateway {

    private fun downloadFlame2Series(
        api: ThreeEndApiClient,
        session: ThreeEndSession,
        serverNow: OffsetDateTime,
    ): Flame2SeriesDownload? {
        // Without a series manifest, staging is dropped and the legacy package is used. The result
        // is null if that is also missing.
        val manifest = api.downloadFlame2SeriesManifest(session.token, session.userId)
            ?: run {
                flame2Series.clearStaging()
                return api.downloadFlame2Package(session.token, session.userId)?.let { legacy ->
                    Flame2SeriesDownload(legacyPackage = legacy, networkDelivered = true)
                }
            }
        // The same seriesId and content hash as the valid active manifest skips all block fetches
        // and reports networkDelivered = false.
        val active = flame2Series.loadValidManifestSnapshot(session.userId, serverNow, true)
        if (active?.manifest?.seriesId == manifest.seriesId &&
            ThreeEndFlame2TimelineSeriesValidator.sameHash(active.manifest.contentHash, manifest.contentHash)
        ) {
            flame2Series.clearStaging()
            return Flame2SeriesDownload(series = active.manifest, networkDelivered = false)
        }
        flame2Series.prepare(manifest)
        // 覆盖当前时刻或一小时后时刻的区块为载荷区块。
        val payloadNow = serverNow.toInstant().toEpochMilli()
        // Blocks whose half-open range holds now or now plus one hour are fetched in the
        // foreground. At 10:30, the blocks containing 10:30 and 11:30 qualify, and all others pass
        // background = true.
        val payloadBlocks = manifest.blocks.indices.filter { index ->
            val block = manifest.blocks[index]
            listOf(payloadNow, payloadNow + 60L * 60_000L).any { at ->
                at >= block.firstBoundaryEpochMillis && at < block.endBoundaryEpochMillisExclusive
            }
        }.toSet()
        val stagingStarted = SystemClock.elapsedRealtime()
        val activeManifest = active?.manifest
        // The fetch lambda runs in parallel, so the count of non-cached blocks needs an atomic
        // counter.
        val rebuilt = AtomicInteger(0)
        fetchAllInOneContact(
            manifest.blocks.size,
            "three-end-flame2-block",
            seriesFetchParallelism(appContext),
        ) { index ->
            val unchanged = activeManifest != null &&
                ThreeEndFlame2TimelineSeriesValidator.sameHash(
                    previous = activeManifest.blocks[index],
                    current = manifest.blocks[index],
                ) &&
                flame2Series.promoteUnchangedBlock(activeManifest, manifest, index)
            if (unchanged) {
                return@fetchAllInOneContact
            }
            var inflateFailures = 0
            while (true) {
                val fetch = try {
                    api.downloadFlame2SeriesBlock(
                        token = session.token,
                        userId = session.userId,
                        manifest = manifest,
                        blockIndex = index,
                        background = index !in payloadBlocks,
                    )
                } catch (error: Exception) {
                    val detail = "${error::class.java.simpleName}: ${error.message.orEmpty()}"
                    // On a fetch error, the staged blocks at every lower index are promoted before
                    // the exception propagates. Blocks above this index are not, even if another
                    // parallel task already staged them.
                    for (promotedIndex in 0 until index) {
                        flame2Series.promoteStagedBlock(manifest, promotedIndex)
                    }
                    throw IllegalStateException(
                        "three_end_flame2_stage_fetch_failed:$detail",
                        error,
                    )
                }
                try {
                    if (fetch.block.index != index) {
                        throw IllegalArgumentException("three_end_flame2_block_index_invalid")
                    }
                    flame2Series.saveStagedBlock(manifest, fetch.block)
                    if (!fetch.fromCache) {
                        rebuilt.incrementAndGet()
                    }
                    flame2Series.promoteStagedBlock(manifest, index)
                } catch (error: Exception) {
                    val detail = flame2Series.invalidateStagedMember(manifest, "block-$index.air")
                    // Index mismatch, save and promote failures all land here. The member is
                    // invalidated, then every lower index is promoted before rethrowing, as in the
                    // fetch-failure path.
                    for (promotedIndex in 0 until index) {
                        flame2Series.promoteStagedBlock(manifest, promotedIndex)
                    }
                    throw IllegalStateException(
                        "three_end_flame2_stage_member_invalid:$detail",
                        error,
                    )
                }
                // A fresh network fetch ends the loop. A cache hit asks recordInflateFailure for
                // the next failure count and refetches until it returns null.
                if (!fetch.fromCache) {
                    break
                }
                val nextFailures = flame2Series.recordInflateFailure(manifest, index, inflateFailures)
                    ?: break
                inflateFailures = nextFailures
            }
        }
        ThreeEndUnpackPerfLog.record(
            "flame2_series_staged",
            SystemClock.elapsedRealtime() - stagingStarted,
            "blocks=${manifest.blocks.size} payload=${payloadBlocks.sorted()} rebuilt=${rebuilt.get()}",
        )
        val preverifyStarted = System.nanoTime()
        val committed = try {
            flame2Series.preverifyStaged(manifest)
        } finally {
            // The preverify time is recorded even when preverifyStaged throws.
            ThreeEndUnpackPerfLog.record(
                "flame2_series_preverify",
                (System.nanoTime() - preverifyStarted) / 1_000_000L,
            )
        }
        return Flame2SeriesDownload(
            series = manifest,
            networkDelivered = true,
            committed = committed,
        )
    }

    /**
     * 干支帧系列: 拉 manifest → 活动系列命中则跳过 → 否则逐分片落 staging 后组装。
     */
    private fun downloadGanzhiFrameSeries(
        api: ThreeEndApiClient,
        session: ThreeEndSession,
        serverNow: OffsetDateTime,
    ): GanzhiFrameSeriesDownload? {
        // 一次请求取 manifest 与封包 pins；无 pins 时退回下方逐分片拉取 + 组装。
        val hot = api.downloadGanzhiFrameSeriesManifestPacked(session.token, session.userId)
            ?: run {
                // With no packed manifest there is no fallback. Staging is cleared and null is
                // returned.
                ganzhiFrameSeries.clearStaging()
                return null
            }
        val (manifest, pins) = hot
        val active = ganzhiFrameSeries.loadValidSnapshot(session.userId, serverNow, true)
        // Skipping also requires an entryReader on the active snapshot. A matching hash without a
        // reader still restages the series.
        if (active?.entryReader != null &&
            active.series?.manifest?.seriesId == manifest.seriesId &&
            ThreeEndGanzhiFrameSeriesValidator.sameHash(active.series.manifest.contentHash, manifest.contentHash)
        ) {
            // 系列与内容哈希不变 = 整系列跳过。
            ganzhiFrameSeries.clearStaging()
            return GanzhiFrameSeriesDownload(series = active.series, networkDelivered = false)
        }
        ganzhiFrameSeries.prepare(manifest)
        if (pins == null) {
            // 逐片取 staging 或下载后落 staging，校验序号，再组装为系列体。
            fetchAllInOneContact(
                manifest.fragments.size,
                "three-end-ganzhi-fragment",
                seriesFetchParallelism(appContext),
            ) { index ->
                val stageStarted = SystemClock.elapsedRealtime()
                // A fragment already in staging is reused, so a retried download fetches only the
                // missing ones. Reused fragments still pass the index check.
                val fragment = ganzhiFrameSeries.loadStagedFragment(manifest, index)
                    ?: api.downloadGanzhiFrameSeriesFragment(
                        token = session.token,
                        userId = session.userId,
                        manifest = manifest,
                        fragmentIndex = index,
                    ).also { ganzhiFrameSeries.saveStagedFragment(manifest, it) }
                if (fragment.index != index) {
                    throw IllegalArgumentException("ganzhi_frame_series_fragment_index_invalid")
                }
                ThreeEndUnpackPerfLog.record(
                    "ganzhi_frame_fragment_staged",
                    SystemClock.elapsedRealtime() - stageStarted,
                    "index=$index",
                )
            }
            val assembleStarted = System.nanoTime()
            val assembled = try {
                ganzhiFrameSeries.assembleStaged(manifest)
            } finally {
                // The assemble time is logged whether or not assembly throws.
                ThreeEndUnpackPerfLog.record(
                    "ganzhi_frame_series_assemble",
                    (System.nanoTime() - assembleStarted) / 1_000_000L,
                )
            }
            return GanzhiFrameSeriesDownload(series = assembled, networkDelivered = true)
        }
        // 覆盖当前时刻或一小时后时刻的分片为载荷分片，组装后预热。
        val payloadNow = serverNow.toInstant().toEpochMilli()
        val payloadFragments = manifest.fragments.filter { descriptor ->
            listOf(payloadNow, payloadNow + 60L * 60_000L).any { at ->
                at >= descriptor.firstBoundaryEpochMillis && at < descriptor.endBoundaryEpochMillisExclusive
            }
        }.map { it.index }.toSet()
        // Parallel fetch tasks write here, so the map must be concurrent. It keeps only payload
        // fragments.
        val warm = ConcurrentHashMap<Int, ThreeEndGanzhiFramePackedFragment>()
        fetchAllInOneContact(
            manifest.fragments.size,
            "three-end-ganzhi-fragment",
            seriesFetchParallelism(appContext),
        ) { index ->
            val stageStarted = SystemClock.elapsedRealtime()
            val fragment = ganzhiFrameSeries.loadStagedPacked(manifest, pins, index, false)
                ?: api.downloadGanzhiFrameSeriesFragmentPacked(session.token, manifest, pins, index, false)
                    .also { fetched ->
                        ganzhiFrameSeries.saveStagedPacked(manifest, fetched)
                    }
            if (index in payloadFragments) {
                warm[index] = fragment
            }
            ThreeEndUnpackPerfLog.record(
                "ganzhi_frame_fragment_staged",
                SystemClock.elapsedRealtime() - stageStarted,
                "index=$index packed=1 payload=false warm=${index in payloadFragments}",
            )
        }
        val assembleStarted = System.nanoTime()
        val assembled = try {
            ganzhiFrameSeries.assembleStaged(manifest, pins)
        } finally {
            ThreeEndUnpackPerfLog.record(
                "ganzhi_frame_series_assemble",
                (System.nanoTime() - assembleStarted) / 1_000_000L,
            )
        }
        // Warming happens only after assembly succeeds. If assembleStaged throws, nothing is
        // warmed.
        for (fragment in warm.values) {
            ganzhiFrameSeries.warmVerified(manifest, fragment)
        }
        return GanzhiFrameSeriesDownload(series = assembled, networkDelivered = true)
    }

}
