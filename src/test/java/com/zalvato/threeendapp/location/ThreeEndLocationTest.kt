/*
 * Drives the location settings screen, the travel mode service and the manual fix hook against the
 * server reached through standIn, for a freshly registered user. setUp installs the location
 * automation, signs in and grants every location permission before any test starts. Tests feed GPS
 * fixes through the shadow LocationManager and poll with await, which idles the main looper
 * between attempts. Outcomes are read back from standIn responses, the location state preferences
 * and the location log file.
 */
package com.zalvato.threeendapp.location

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.zalvato.threeendapp.ThreeEndTestHost
import com.zalvato.threeendapp.ThreeEndTestHost.descendants
import com.zalvato.threeendapp.core.ThreeEndSession
import com.zalvato.threeendapp.core.location.ThreeEndLocationAutomation
import com.zalvato.threeendapp.core.location.ThreeEndLocationHooks
import com.zalvato.threeendapp.core.location.ThreeEndLocationSettings
import com.zalvato.threeendapp.core.location.ThreeEndTravelModeService
import com.zalvato.threeendapp.ui.location.ThreeEndLocationSettingsActivity
import java.io.File
import java.util.Locale
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ThreeEndLocationTest {
    /**
     * Set in setUp and shared by all helpers, which read system services and shadows from it.
     */
    private lateinit var app: Application
    /**
     * Holds the signed-in user's token, which every standIn call sends.
     */
    private lateinit var session: ThreeEndSession

    @Before
    fun setUp() {
        ThreeEndTestHost.prepare()
        app = RuntimeEnvironment.getApplication()
        // What ThreeEndControlledApplication.onCreate does once its controlled-install check passed.
        ThreeEndLocationAutomation.install(app)
        // A random eight-character suffix gives each test run its own login, so server-side
        // settings and reports do not carry over between tests.
        session = ThreeEndTestHost.signIn("loc-" + UUID.randomUUID().toString().take(8), logInAfterRegistering = true)
        // Background location is granted as well, since travel mode reports fixes from a service
        // rather than from a visible screen.
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        )
    }

    @Test
    fun travelModeOnThenOffReachesTheStandInAndSurvivesARestartOfTheScreen() {
        provideFix(31.2304, 121.4737)
        assertTrue(ThreeEndLocationHooks.openSettings(app))
        // openSettings starts the screen through an Intent. That Intent is reused below to build
        // the activity twice.
        val intent = shadowOf(app).nextStartedActivity
        var screen = Robolectric.buildActivity(ThreeEndLocationSettingsActivity::class.java, intent).setup()
        click(screen.get(), "四级·精细（出行模式）")
        click(screen.get(), "开启出行模式")
        // The settings JSON may lack travelMode at first; the null-safe chain keeps await polling
        // instead of throwing.
        await { standIn("GET", "/standin/location").optJSONObject("settings")?.optJSONObject("travelMode")?.optBoolean("enabled") == true }
        assertEquals(4, standIn("GET", "/standin/location").getJSONObject("settings").getInt("precisionLevel"))
        // Turning travel mode on must start exactly the travel mode service as the next started
        // service.
        assertEquals(ThreeEndTravelModeService::class.java.name, shadowOf(app).nextStartedService.component?.className)

        click(screen.get(), "关闭出行模式")
        await { standIn("GET", "/standin/location").getJSONObject("settings").getJSONObject("travelMode").optBoolean("enabled") == false }
        // The screen is torn down and rebuilt with the same Intent. The text checks below then
        // show that the off state is read back instead of kept in memory.
        screen.pause().stop().destroy()
        screen = Robolectric.buildActivity(ThreeEndLocationSettingsActivity::class.java, intent).setup()
        val texts = texts(screen.get().window.decorView)
        assertTrue(texts.toString(), "开启出行模式" in texts)
        assertTrue(texts.any { it.startsWith("未开启") })
    }

    @Test
    fun scheduledTimesKeepAsciiDigitsUnderAnArabicLocale() {
        // The default locale is global to the JVM, so it is restored in finally to keep other
        // tests unaffected.
        val before = Locale.getDefault()
        Locale.setDefault(Locale.forLanguageTag("ar"))
        try {
            // An hour without padding is normalized to two digits, so "9:05" becomes "09:05". The
            // digits must stay ASCII even under the Arabic locale.
            assertEquals(listOf("09:05"), ThreeEndLocationSettings(scheduledTimes = listOf("9:05")).normalized().scheduledTimes)
        } finally {
            Locale.setDefault(before)
        }
    }

    @Test
    fun aFixFromTheLocationManagerIsSubmittedInTravelMode() {
        provideFix(31.2304, 121.4737)
        // The 60 passed here is given as turnOn's second argument; the call reports success with
        // true.
        assertTrue(ThreeEndTravelModeService.turnOn(app, 60))
        idleMain()
        val started = shadowOf(app).nextStartedService
        // The service is built from the captured Intent and driven through create and one start
        // command by hand, because Robolectric does not run started services on its own.
        Robolectric.buildService(ThreeEndTravelModeService::class.java, started).create().startCommand(0, 1)
        val reports = await { standIn("GET", "/standin/location").getJSONArray("reports").takeIf { it.length() > 0 } }
        val report = reports.getJSONObject(0)
        assertEquals(31.2304, report.getDouble("lat"), 1e-9)
        assertEquals(121.4737, report.getDouble("lon"), 1e-9)
        assertEquals("gps", report.getString("source"))
        // The accuracy of 12 comes from the fix helper, which sets every fix to 12 metres.
        assertEquals(12.0, report.getDouble("accuracy"), 1e-9)
    }

    @Test
    fun a429StartsABackoffThatDropsTheNextFix() {
        // A limit of zero per hour makes the first report come back refused, which should start
        // the backoff.
        standIn("POST", "/standin/location/limit", JSONObject().put("perHour", 0))
        ThreeEndLocationHooks.manualFix(app, fix(30.0, 120.0))
        val state = app.getSharedPreferences("three_end_client_location_state_v1", Context.MODE_PRIVATE)
        val until = await { state.getLong("rateLimitedUntil", 0L).takeIf { it > 0 } }
        // The stored backoff deadline must fall 20 to 30 seconds after now.
        assertTrue(until - System.currentTimeMillis() in 20_000L..30_000L)
        assertEquals(1, standIn("GET", "/standin/location").getInt("refused"))

        // A minute later (the one-fix-per-minute rule aside) the next fix is dropped on the phone.
        state.edit().putLong("lastFixAtMs", System.currentTimeMillis() - 60_000L).commit()
        ThreeEndLocationHooks.manualFix(app, fix(30.1, 120.1))
        val log = File(app.filesDir, "geo2_location.log")
        await { log.takeIf { it.isFile && "report_skipped_429_backoff" in it.readText() } }
        // The refused count stays at 1, so the second fix never reached the server.
        assertEquals(1, standIn("GET", "/standin/location").getInt("refused"))
    }

    private fun fix(lat: Double, lon: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lon
        accuracy = 12f
        time = System.currentTimeMillis()
        // Both the wall-clock time and the elapsed-realtime stamp are set to now, so the fix reads
        // as fresh by either clock.
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    /** The host's part: the location manager's GPS provider is on and has a fresh fix. */
    private fun provideFix(lat: Double, lon: Double) {
        val manager = shadowOf(app.getSystemService(LocationManager::class.java))
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(lat, lon))
    }

    private fun click(activity: Activity, prefix: String) {
        // The first button whose text starts with the prefix is clicked, so prefixes must be
        // unique among the screen's buttons.
        val button = buttons(activity.window.decorView).firstOrNull { it.text.startsWith(prefix) } ?: throw AssertionError("no $prefix")
        button.performClick()
        idleMain()
    }

    private fun buttons(view: View): List<Button> = descendants(view).filterIsInstance<Button>()

    private fun texts(view: View): List<String> = descendants(view).filterIsInstance<TextView>().map { it.text.toString() }

    private fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [value] gives non-null (false counts as null) or 10 s passed. */
    private fun <T> await(value: () -> T?): T {
        // 200 attempts with a 50 ms sleep between them give roughly the 10 seconds the doc comment
        // states.
        repeat(200) {
            idleMain()
            // runCatching turns exceptions, such as a missing JSON key, into a not-yet result, so
            // await keeps polling.
            val result = runCatching(value).getOrNull()
            // Treating false like null lets callers pass Boolean predicates directly; once true,
            // the Boolean itself is returned.
            if (result != null && result != false) return result
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    /**
     * Every standIn call carries the session token, so it reads and changes only this test user's
     * data.
     */
    private fun standIn(method: String, path: String, body: JSONObject? = null): JSONObject =
        ThreeEndTestHost.standIn(method, path, body, session.token)
}
