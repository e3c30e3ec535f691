/*
 * Each test signs in a new user with an approved profile and then exercises the energy data. After
 * a refresh, the flame2 timeline and ganzhi frame stores hold snapshots for that user, and
 * AwakeFlame2Activity and AwakeFlame2DataBridge show them. With only a saved FLAME2 package and no
 * series, the bridge reads from the package instead. DataChartActivity fills AwakeKlineSeriesCache
 * for every level, and the cache keeps an old series after a failed fetch only until the retry is
 * due. The time-slot screen fills its grids, and the validators refuse a swapped block, an
 * extended manifest and an edited location package.
 */
package com.zalvato.threeendapp.energy

import android.os.SystemClock
import android.view.View
import android.widget.GridLayout
import android.widget.TextView
import com.zalvato.threeendapp.R
import com.zalvato.threeendapp.ThreeEndTestHost
import com.zalvato.threeendapp.ThreeEndTestHost.api
import com.zalvato.threeendapp.ThreeEndTestHost.descendants
import com.zalvato.threeendapp.ThreeEndTestHost.signInWithApprovedProfile
import com.zalvato.threeendapp.ThreeEndTestHost.until
import com.zalvato.threeendapp.core.AwakeKlineLevel
import com.zalvato.threeendapp.core.ThreeEndAwakeKlineSeries
import com.zalvato.threeendapp.core.ThreeEndDataPackageLane
import com.zalvato.threeendapp.core.ThreeEndDataPackageStore
import com.zalvato.threeendapp.core.ThreeEndFlame2TimelineSeriesStore
import com.zalvato.threeendapp.core.ThreeEndFlame2TimelineSeriesValidator
import com.zalvato.threeendapp.core.ThreeEndGanzhiFrameSeriesStore
import com.zalvato.threeendapp.core.ThreeEndGatewayProvider
import com.zalvato.threeendapp.core.ThreeEndLocationTrueSolarContract
import com.zalvato.threeendapp.core.ThreeEndLocationTrueSolarTrustResource
import com.zalvato.threeendapp.core.ThreeEndSession
import com.zalvato.threeendapp.ui.Flame2SectionActivity
import com.zalvato.threeendapp.ui.data.AwakeKlineSeriesCache
import com.zalvato.threeendapp.ui.data.DataChartActivity
import com.zalvato.threeendapp.ui.flame2.AwakeFlame2Activity
import com.zalvato.threeendapp.ui.flame2.AwakeFlame2DataBridge
import java.time.OffsetDateTime
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The energy, data chart and time-slot jobs against the API stand-in: a user with an approved
 * profile refreshes, which commits the location, flame2 and ganzhi frame lanes, and the screens
 * show what was committed.
 */
@RunWith(RobolectricTestRunner::class)
class EnergyTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set in setUp before every test, so each test has its own user.
     */
    private lateinit var session: ThreeEndSession

    @Before
    fun setUp() {
        ThreeEndTestHost.prepare()
        session = signInWithApprovedProfile("h6-" + UUID.randomUUID().toString().take(12))
    }

    @Test
    fun refreshCommitsTheFlameLanesAndTheEnergyScreenShowsTheSnapshot() {
        // The stores are read straight after this call, so the test relies on refresh having
        // committed its lanes when it returns.
        ThreeEndGatewayProvider.create(app).account.refresh()
        // requireNotNull fails the test if refresh left no valid manifest snapshot for this user.
        val series = requireNotNull(ThreeEndFlame2TimelineSeriesStore(app).loadValidManifestSnapshot(session.userId))
        assertNotNull(ThreeEndGanzhiFrameSeriesStore(app).loadValidSnapshot(session.userId, OffsetDateTime.now(), false))

        val activity = Robolectric.buildActivity(AwakeFlame2Activity::class.java).setup().get()
        // texts() returns a lambda, so each call walks the view tree again and reads the current
        // text.
        val details = activity.window.decorView.texts()
        until { details().any { it.contains("来源：72小时系列") } }
        val snapshot = AwakeFlame2DataBridge.read(app)
        assertTrue(snapshot.ready && snapshot.ganzhiGroupsReady)
        // The bridge's confirmed location must carry the same location hash as the committed
        // manifest.
        assertEquals(series.manifest.locationHash, snapshot.confirmedLocationClock?.locationHash)
        // The screen shows the current minute's pillars and the selected view of the baseline.
        val shown = details().first { it.contains("来源：72小时系列") }
        // The shown text is passed as the message, so a failure prints what the screen held.
        assertTrue(shown, shown.contains(snapshot.pillars.joinToString(" ")))
        assertTrue(shown, shown.startsWith("刻干·克链"))
    }

    @Test
    fun withoutASeriesTheEnergyComesFromTheFlame2Package() {
        // The package is downloaded and saved straight into the FLAME2 lane, with no refresh, so
        // no series exists for this user.
        val pkg = ThreeEndGatewayProvider.create(app).energy.downloadFlame2Package(session)
        ThreeEndDataPackageStore(app, ThreeEndDataPackageLane.FLAME2).save(pkg, OffsetDateTime.parse(pkg.serverTime), SystemClock.elapsedRealtime())
        val snapshot = AwakeFlame2DataBridge.read(app)
        assertTrue(snapshot.ready)
        assertEquals("来源：72小时数据包", snapshot.dataSourceText)
        // The watch reads the following minutes from the same timeline.
        val next = AwakeFlame2DataBridge.entryBoundariesAfter(System.currentTimeMillis(), 3)
        assertEquals(listOf(60_000L, 60_000L), next.zipWithNext { a, b -> b - a })
    }

    @Test
    fun dataChartLoadsKlinePointsForItsRange() {
        ThreeEndGatewayProvider.create(app).account.refresh()
        val controller = Robolectric.buildActivity(DataChartActivity::class.java).setup()
        // Waits until every AwakeKlineLevel has a non-empty cached series for this user.
        until(advance = true) { AwakeKlineLevel.entries.all { AwakeKlineSeriesCache.points(session.userId, it).isNotEmpty() } }
        val points = AwakeKlineSeriesCache.points(session.userId, AwakeKlineLevel.HOUR)
        // Neighbouring HOUR points must lie exactly nodeMillis apart, with no gaps or duplicates.
        assertTrue(points.zipWithNext().all { (a, b) -> b.epochMillis - a.epochMillis == AwakeKlineLevel.HOUR.nodeMillis })
        assertTrue(points.all { it.gan != null && it.zhi != null && it.topDownGan != null })
        val clock = controller.get().findViewById<TextView>(R.id.tvDataChartClock).text.toString()
        // The clock must read like "真太阳 12:34:56｜时差+00:12:34": two-digit fields and a signed
        // offset.
        assertTrue(clock, Regex("""真太阳 \d{2}:\d{2}:\d{2}｜时差[+-]\d{2}:\d{2}:\d{2}""").matches(clock))
    }

    @Test
    fun aFailedFetchForANewStatusVersionHoldsTheOldSeriesOnlyUntilItsRetry() {
        val key = AwakeKlineSeriesCache.Key(session.userId, AwakeKlineLevel.HOUR, 0, 1)
        // An empty series is cached under status version 1.
        AwakeKlineSeriesCache.putSeries(key, ThreeEndAwakeKlineSeries(AwakeKlineLevel.HOUR, 0, 1, "p", "v1", emptyList(), false), 1)
        // A failed fetch for status version 2 is recorded at time 1_000, with FAILURE_RETRY_MS as
        // its retry window.
        AwakeKlineSeriesCache.putUnavailable(key, 2, 1_000, AwakeKlineSeriesCache.FAILURE_RETRY_MS)
        // Until the retry is due, version 2 still counts as fresh. At exactly 1_000 +
        // FAILURE_RETRY_MS it no longer does, so the fetch is tried again.
        assertTrue(AwakeKlineSeriesCache.isFresh(key, 2, 5_000))
        assertFalse(AwakeKlineSeriesCache.isFresh(key, 2, 1_000 + AwakeKlineSeriesCache.FAILURE_RETRY_MS))
    }

    @Test
    fun timeSlotScreenRendersItsTables() {
        ThreeEndGatewayProvider.create(app).account.refresh()
        val activity = Robolectric.buildActivity(Flame2SectionActivity::class.java).setup().get()
        until { activity.content.text.contains("来源：72小时系列") && activity.action.isEnabled }
        // All four grids, hour, ke and fen bands and the day calendar, must have children.
        listOf(R.id.gridDataHourBand, R.id.gridDataKeBand, R.id.gridDataFenBand, R.id.gridDataDayCalendar).forEach { id ->
            assertTrue(activity.findViewById<GridLayout>(id).childCount > 0)
        }
        assertTrue(activity.findViewById<TextView>(R.id.tvDataCalendarMeta).text.isNotBlank())
    }

    @Test
    fun tamperedPackagesAreRefusedByTheValidators() {
        val manifest = requireNotNull(api.downloadFlame2SeriesManifest(session.token, session.userId))
        // Block 0 is fetched as raw JSON, and the unchanged block must pass validation first.
        val block = api.get("/api/three/flame2-series/blocks" + api.query("seriesId" to manifest.seriesId, "index" to 0), session.token)
        ThreeEndFlame2TimelineSeriesValidator.validateBlock(manifest, block)
        // Another block's bytes under this block's descriptor.
        val other = api.get("/api/three/flame2-series/blocks" + api.query("seriesId" to manifest.seriesId, "index" to 1), session.token)
        // Block 1's encoded bytes under block 0's descriptor must fail on the compressed hash.
        block.put("encodedChunk", other.getString("encodedChunk"))
        assertEquals("flame2_series_block_compressed_hash_mismatch", failure { ThreeEndFlame2TimelineSeriesValidator.validateBlock(manifest, block) })
        // Moving validUntil one hour later in the raw manifest must make validation fail with any
        // message.
        manifest.raw.put("validUntil", OffsetDateTime.parse(manifest.raw.getString("validUntil")).plusHours(1).toString())
        assertTrue(failure { ThreeEndFlame2TimelineSeriesValidator.validateManifest(manifest.raw, session.userId) } != null)

        val download = api.locationTrueSolarPackage(session.token)
        val bytes = requireNotNull(download.bytes)
        val trust = ThreeEndLocationTrueSolarTrustResource(app)
        // The unchanged location package must verify for this user and the manifest's
        // applicationId.
        ThreeEndLocationTrueSolarContract.parseAndVerify(bytes, session.userId, manifest.applicationId, trust)
        // Changing one district name in the package text must fail the content hash check.
        val moved = String(bytes, Charsets.UTF_8).replace("东城区", "西城区")
        assertEquals(
            "location_true_solar_content_hash_mismatch",
            failure { ThreeEndLocationTrueSolarContract.parseAndVerify(moved.toByteArray(), session.userId, manifest.applicationId, trust) },
        )
    }

    /**
     * Returns the thrown exception's message, or null when the block ran without error.
     */
    private fun failure(block: () -> Unit): String? = runCatching(block).exceptionOrNull()?.message

    private fun View.texts(): () -> List<String> = { descendants(this).filterIsInstance<TextView>().map { it.text.toString() } }
}
