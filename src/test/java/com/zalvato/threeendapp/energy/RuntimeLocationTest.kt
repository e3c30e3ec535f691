/*
 * Registers a user with its own ThreeEndApiClient, saves the session, submits a profile born in
 * Beijing's Dongcheng district, refreshes, and opens AwakeFlame2Activity. It then goes through the
 * menu, 「更换位置」 and the three-list picker to choose Shanghai's Huangpu district. It checks that
 * EnergyLocationChangeNotice moves to UPDATING and then DONE, that the page and the server's
 * runtime location show the new place, and that GeographyActivity shows its coordinate. The notice
 * is shared state, so it is reset before and after each test. Local helpers walk view trees, click
 * and idle the main looper, and wait up to 60 seconds.
 */
package com.zalvato.threeendapp.energy

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.zalvato.threeendapp.R
import com.zalvato.threeendapp.ThreeEndTestHost
import com.zalvato.threeendapp.core.ThreeEndApiClient
import com.zalvato.threeendapp.core.ThreeEndChinaLocationCatalog
import com.zalvato.threeendapp.core.ThreeEndGatewayProvider
import com.zalvato.threeendapp.core.ThreeEndSessionStore
import com.zalvato.threeendapp.ui.GeographyActivity
import com.zalvato.threeendapp.ui.flame2.AwakeFlame2Activity
import com.zalvato.threeendapp.ui.flame2.EnergyLocationChangeNotice
import java.util.UUID
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The phone's location change against the API stand-in: the energy page's 「更换位置」 opens the
 * current-location picker, the picked place becomes the server's runtime location, the page shows
 * the data of that place once its lanes are ready, and the geography page shows it with its
 * coordinate.
 */
@RunWith(RobolectricTestRunner::class)
class RuntimeLocationTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        ThreeEndTestHost.prepare()
        // Clears any phase left by an earlier test, which would otherwise satisfy or block the
        // waits below.
        EnergyLocationChangeNotice.resetForTest()
    }

    @After
    fun tearDown() = EnergyLocationChangeNotice.resetForTest()

    @Test
    fun theEnergyPageMovesTheRuntimeLocationAndTheGeographyPageShowsIt() {
        val api = ThreeEndApiClient("https://api.threeend.example")
        val session = api.register("g-" + UUID.randomUUID().toString().take(12), "secret-pass")
        ThreeEndSessionStore(app).save(session)
        // The profile's keys and values are the Chinese field names and values the server expects;
        // 出生地 sets the first location.
        val content = JSONObject().put("姓名", "张三").put("性别", "男").put("时间主源", "公历时间")
            .put("公历时间", "1984-02-10 10:30").put("出生地", "北京市·北京市·东城区")
        api.saveAndSubmitMyInfo(session.token, "", content, UUID.randomUUID().toString(), 0, "", 0, "", "", "primary", null)
        ThreeEndGatewayProvider.create(app).account.refresh()
        val activity = Robolectric.buildActivity(AwakeFlame2Activity::class.java).setup().get()
        // Before any change, the page shows the birth place.
        await { texts(activity.window.decorView).any { it.contains("北京市·北京市·东城区") } }

        // click idles the main looper afterwards, so the menu dialog exists before getLatestDialog
        // is called.
        click(find(activity.window.decorView, "菜单"))
        click(find(ShadowDialog.getLatestDialog().window!!.decorView, "更换位置"))
        val target = ThreeEndChinaLocationCatalog.findByName(app, "上海市·上海市·黄浦区")!!
        // The picker's three ListViews are province, city and district, in that order.
        val lists = descendants(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<ListView>()
        // Positions come from the catalog's own ordering, so the picker's lists must follow that
        // order for the right place to be chosen.
        lists[0].performItemClick(null, ThreeEndChinaLocationCatalog.provinces(app).indexOfFirst { it.provinceCode == target.provinceCode }, 0)
        lists[1].performItemClick(null, ThreeEndChinaLocationCatalog.cities(app, target.provinceCode).indexOfFirst { it.cityCode == target.cityCode }, 0)
        lists[2].performItemClick(null, ThreeEndChinaLocationCatalog.districts(app, target.provinceCode, target.cityCode).indexOf(target), 0)
        click((ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE))
        // The notice must be UPDATING as soon as the choice is confirmed, before any lane is
        // ready.
        assertEquals(EnergyLocationChangeNotice.Phase.UPDATING, EnergyLocationChangeNotice.current().phase)

        // Done once the lanes of the new place are committed: the details show its place line again.
        await { EnergyLocationChangeNotice.current().phase == EnergyLocationChangeNotice.Phase.DONE }
        // The newlines on both sides match the place as a whole line, not as part of a longer
        // text.
        await { texts(activity.window.decorView).any { it.contains("\n上海市·上海市·黄浦区\n") } }
        // The server's runtime location must now be the new place.
        assertEquals("上海市·上海市·黄浦区", api.runtimeLocation(session.token).getString("locationName"))

        val geography = Robolectric.buildActivity(GeographyActivity::class.java).setup().get()
        val coordinate = geography.findViewById<TextView>(R.id.geographyCoordinateLine)
        // The coordinate line becomes visible only once the geography page has loaded it.
        await { coordinate.visibility == View.VISIBLE }
        assertEquals("地点：上海市·黄浦区", geography.findViewById<TextView>(R.id.geographyLocationLine).text.toString())
        // Latitude and longitude are printed with six decimals, separated by two spaces.
        assertEquals("纬31.223000  经121.490000", coordinate.text.toString())
    }

    /**
     * Pre-order walk: the view itself first, then each child's subtree in order.
     */
    private fun descendants(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { descendants(view.getChildAt(it)) } else emptyList()

    private fun texts(view: View) = descendants(view).filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * first throws if no TextView's text matches exactly.
     */
    private fun find(view: View, text: String) = descendants(view).filterIsInstance<TextView>().first { it.text.toString() == text }

    private fun click(view: View) {
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper until [condition] holds; the pages' work runs on their own threads. */
    private fun await(condition: () -> Boolean) {
        // The wall-clock deadline bounds the wait at 60 seconds; check throws
        // IllegalStateException("timed out") when it passes.
        val deadline = System.currentTimeMillis() + 60_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
        }
    }
}
