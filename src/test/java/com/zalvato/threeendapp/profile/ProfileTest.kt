/*
 * Exercises the profile flows of MyInfoActivity and JointActivity through their real views and
 * dialogs, for a new user signed in during setUp. Some data is seeded straight through api, such
 * as resolved pillars and saved profiles, while other data is entered by clicking rows and picking
 * from AlertDialogs. Helpers find the latest dialog through ShadowDialog and walk view trees with
 * descendants. Most of them idle the main looper before and after acting, so dialog contents and
 * async updates have landed before the next step reads them.
 */
package com.zalvato.threeendapp.profile

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker
import com.zalvato.threeendapp.R
import com.zalvato.threeendapp.ThreeEndTestHost
import com.zalvato.threeendapp.ThreeEndTestHost.api
import com.zalvato.threeendapp.ThreeEndTestHost.descendants
import com.zalvato.threeendapp.ThreeEndTestHost.gregorianProfile
import com.zalvato.threeendapp.ThreeEndTestHost.idle
import com.zalvato.threeendapp.ThreeEndTestHost.signIn
import com.zalvato.threeendapp.ThreeEndTestHost.until
import com.zalvato.threeendapp.core.ThreeEndChinaLocationCatalog
import com.zalvato.threeendapp.core.ThreeEndSession
import com.zalvato.threeendapp.core.watch.ThreeEndWatchDisplayName
import com.zalvato.threeendapp.ui.MyInfoActivity
import com.zalvato.threeendapp.ui.joint.JointActivity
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
import org.robolectric.shadows.ShadowDialog

/** The profile jobs through MyInfoActivity and JointActivity, against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    /**
     * A getter is used instead of a stored field, so each use fetches the application of the
     * running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var session: ThreeEndSession

    @Before
    fun setUp() {
        ThreeEndTestHost.prepare()
        // A random 12-character suffix keeps each test's saved profiles and revisions separate.
        session = signIn("h5-" + UUID.randomUUID().toString().take(12))
    }

    @Test
    fun newPrimaryWithGregorianTimeAndBirthplaceIsSavedAndSubmitted() {
        val activity = openMyInfo()
        click(activity.findViewById(R.id.btnNewPersonalInfo))
        activity.row("姓名").setText("张三")
        pickChoice(activity, "性别", "男")
        pickChoice(activity, "时间主源", "公历时间")
        click(activity.row("公历时间"))
        (dialogView(DatePicker::class.java)).updateDate(1984, 1, 10)
        confirmLatestDialog()
        // The positive button of the date dialog opens this time dialog next, which is confirmed
        // in turn.
        dialogView(TimePicker::class.java).apply { hour = 10; minute = 30 }
        confirmLatestDialog()
        pickBirthPlace(activity, "北京市·北京市·东城区")
        // The resolved ganzhi line updates asynchronously once time and place are set, so the test
        // waits for it before saving.
        until { activity.text(R.id.tvResolvedGanzhiTime).contains("甲子年") }
        activity.uncertainBox(activity.row("地点（长期居住区）"))?.isChecked = true
        click(activity.findViewById(R.id.btnSavePersonalInfo))
        // A successful save switches the screen back to the directory mode with the ready status
        // text.
        until { activity.profileMode == MyInfoActivity.ProfileMode.DIRECTORY && activity.text(R.id.tvMyInfoStatus) == "信息目录已就绪。" }

        val info = api.latestMyInfo(session.token)
        // This is the first save for a fresh user, so the stored revision is 1.
        assertEquals(1, info.getInt("revision"))
        assertEquals("1984-02-10 10:30", info.getJSONObject("content").getString("公历时间"))
        assertEquals("北京市·北京市·东城区", info.getJSONObject("content").getString("出生地"))
        assertTrue(directoryText(activity).contains("张三｜主用户"))
        // The watch face shows the primary user's name in place of the login id.
        assertEquals("张三", ThreeEndWatchDisplayName.text(app, session.userId, session.loginId))
        // The saved form leaves no pending submission behind.
        assertEquals("", activity.pendingRequestId)
    }

    @Test
    fun ganzhiPillarsYearOptionsAndServerConfirmation() {
        // The pillars for a known Gregorian time are fetched from the API, so the test can pick
        // them in the dialog and expect that time back.
        val pillars = api.resolveProfile(session.token, gregorianProfile("某", "1990-06-15 14:20")).getJSONObject("resolved")
        val activity = openMyInfo()
        click(activity.findViewById(R.id.btnNewPersonalInfo))
        pickBirthPlace(activity, "北京市·北京市·东城区")
        pickChoice(activity, "时间主源", "干支时间")
        click(activity.row("干支时间"))
        val spinners = dialogViews(Spinner::class.java)
        // Each pillar has two spinners, one for the first character and one for the last. Pillar
        // index i uses spinners 2i and 2i+1; for example, hourGanzhi at index 3 uses spinners 6
        // and 7.
        listOf("yearGanzhi", "monthGanzhi", "dayGanzhi", "hourGanzhi").forEachIndexed { index, key ->
            val pillar = pillars.getString(key)
            select(spinners[index * 2], pillar.take(1))
            select(spinners[index * 2 + 1], pillar.takeLast(1))
        }
        val fourPillars = ShadowDialog.getLatestDialog() as AlertDialog
        click(fourPillars.getButton(DialogInterface.BUTTON_POSITIVE))
        // Step 2 offers every year of that year pillar from 1700 to 2200, newest first.
        val years = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val labels = (0 until years.adapter.count).map { years.adapter.getItem(it).toString() }
        // Years sharing one pillar repeat every 60 years. Filtering 2200 down to 1700 by (year −
        // 1990) % 60 == 0 gives 2170, 2110, 2050, 1990, 1930, 1870, 1810 and 1750, all with the
        // same label suffix.
        assertEquals((2200 downTo 1700).filter { (it - 1990) % 60 == 0 }.map { "$it（庚午）" }, labels)
        shadowOf(years).performItemClick(labels.indexOf("1990（庚午）"))
        confirmLatestDialog()
        until { activity.row("哪一年").text.toString() == "1990（庚午）" }
        assertEquals(pillars.getString("yearGanzhi") + "年" + pillars.getString("monthGanzhi") + "月" + pillars.getString("dayGanzhi") + "日" +
            pillars.getString("hourGanzhi") + "时", activity.row("干支时间").text.toString())
        assertTrue(activity.text(R.id.tvResolvedGregorianTime).contains("1990-06-15"))
        // Confirming the year also closes the four-pillar dialog that was opened first.
        assertTrue(!fourPillars.isShowing)
    }

    @Test
    fun directoryListsOpensJoinsAndArchivesProfiles() {
        // The first profile is saved as primary; the rest are saved with a null role and become
        // ordinary rows.
        saveProfile("甲主", "", "primary")
        listOf("乙一", "丙二", "丁三").forEach { saveProfile(it, "", null) }
        val activity = openMyInfo()
        assertEquals(4, directoryRows(activity).size)
        assertTrue(directoryText(activity).contains("乙一｜普通用户"))

        // Each directory card is opened by clicking its title text, which is the second item of
        // the row pair.
        click(directoryRows(activity).first { it.first.contains("乙一") }.second)
        until { activity.profileMode == MyInfoActivity.ProfileMode.DETAIL }
        assertEquals("乙一", activity.row("姓名").text.toString())
        // Ordinary rows are kept for storage only: their form opens read-only.
        assertTrue(!activity.findViewById<Button>(R.id.btnSavePersonalInfo).isEnabled)
        click(activity.findViewById(R.id.btnProfileDirectory))
        until { directoryRows(activity).size == 4 }

        // 丁三 takes joint slot 1; joint rows are not offered for archiving.
        val card = directoryRows(activity).first { it.first.contains("丁三") }.second.parent as ViewGroup
        click(buttons(card).first { it.text == "设为联合" })
        // Item 0 of the slot list is taken as the first joint slot, which the directory text below
        // confirms.
        shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(0)
        until { directoryText(activity).contains("丁三（联）｜联合1") }

        val fabs = activity.findViewById<LinearLayout>(R.id.layoutProfileDirectoryFabs)
        // The second floating button is the one that makes the selection checkboxes appear, as the
        // box checks below depend on.
        click(fabs.getChildAt(1) as ImageButton)
        directoryBoxes(activity).forEach { it.isChecked = true }
        // Only two boxes exist: the primary and joint rows get none, so checking every box selects
        // just the two remaining ordinary rows.
        assertEquals("已选 2 个普通用户", activity.text(R.id.tvProfileArchiveSelectionCount))
        click(activity.findViewById(R.id.btnArchiveSelectedProfiles))
        confirmLatestDialog()
        until { activity.text(R.id.tvMyInfoStatus) == "已删除 2 个普通用户。" }
        // Text before the full-width bar is the display name, so the rows left after archiving are
        // the primary and the joint one.
        assertEquals(listOf("甲主", "丁三（联）"), directoryRows(activity).map { it.first.substringBefore('｜') })
    }

    @Test
    fun jointAnalysisOfTwoSavedProfiles() {
        saveProfile("甲主", "", "primary")
        saveProfile("乙一", "", null, time = "1992-03-08 06:10")
        val activity = Robolectric.buildActivity(JointActivity::class.java).setup().get()
        // Both sides use buttons with the same label: side picks which button (first or second),
        // and item picks the dialog entry (0 for the first saved profile, 1 for the second).
        listOf("选择" to 0, "选择" to 1).forEachIndexed { side, (label, item) ->
            click(buttons(activity.window.decorView).filter { it.text == label }[side])
            // The wait covers both the dialog showing and its list existing, since the list may
            // load after the dialog appears.
            until { ShadowDialog.getLatestDialog()?.isShowing == true && (ShadowDialog.getLatestDialog() as? AlertDialog)?.listView != null }
            shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(item)
            until { texts(activity.window.decorView).any { it.startsWith(if (item == 0) "甲主" else "乙一") } }
        }
        click(buttons(activity.window.decorView).first { it.text == "生成分析" })
        // The four-pillar section header appears only after the analysis has been generated.
        until { texts(activity.window.decorView).any { it == "▶ 四柱" } }
        val head = texts(activity.window.decorView)
        assertTrue(head.contains("A｜甲主") && head.contains("B｜乙一"))
        // Sections open on tap; the pair section relates the two day masters.
        val pair = textViews(activity.window.decorView).first { it.text == "▶ 双人关系" }
        click(pair)
        assertTrue(textViews(activity.window.decorView).any { it.text.startsWith("▶ 日主") && it.isShown })
    }

    @Test
    fun saveIsRefusedByTheFormCheckAndWithoutTheGanzhiYear() {
        val pillars = api.resolveProfile(session.token, gregorianProfile("某", "2001-11-03 07:45")).getJSONObject("resolved")
        val activity = openMyInfo()
        click(activity.findViewById(R.id.btnNewPersonalInfo))
        activity.uncertainBox(activity.row("地点（长期居住区）"))?.isChecked = true
        pickChoice(activity, "性别", "女")
        click(activity.findViewById(R.id.btnSavePersonalInfo))
        // With only the place marked uncertain and the gender picked, the status lists three
        // missing items: name, birth time and birthplace.
        assertTrue(activity.text(R.id.tvMyInfoStatus).startsWith("资料未保存：还缺 3 项：姓名、出生时间、出生地"))

        // Four pillars picked but their year left unconfirmed: the form still refuses to save.
        activity.row("姓名").setText("李四")
        pickBirthPlace(activity, "北京市·北京市·东城区")
        pickChoice(activity, "时间主源", "干支时间")
        click(activity.row("干支时间"))
        val spinners = dialogViews(Spinner::class.java)
        listOf("yearGanzhi", "monthGanzhi", "dayGanzhi", "hourGanzhi").forEachIndexed { index, key ->
            select(spinners[index * 2], pillars.getString(key).take(1))
            select(spinners[index * 2 + 1], pillars.getString(key).takeLast(1))
        }
        val fourPillars = ShadowDialog.getLatestDialog() as AlertDialog
        click(fourPillars.getButton(DialogInterface.BUTTON_POSITIVE))
        // The negative button on the step-2 year dialog leaves the year unconfirmed.
        click((ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE))
        // Dismissing the four-pillar dialog afterwards still leaves the chosen pillars written
        // into the row, as the next assertion shows.
        click(fourPillars.getButton(DialogInterface.BUTTON_NEGATIVE))
        assertTrue(activity.row("干支时间").text.startsWith(pillars.getString("yearGanzhi") + "年"))
        click(activity.findViewById(R.id.btnSavePersonalInfo))
        assertTrue(activity.text(R.id.tvMyInfoStatus).startsWith("干支时间需先完成第2步"))
        // A saveRevision of 0 shows that nothing reached the server's saved profile.
        assertEquals(0, api.latestSavedProfile(session.token).getInt("saveRevision"))
    }

    // -- helpers ------------------------------------------------------------------------------

    private fun openMyInfo(): MyInfoActivity {
        val activity = Robolectric.buildActivity(MyInfoActivity::class.java).setup().get()
        until { activity.text(R.id.tvMyInfoStatus) == "信息目录已就绪。" }
        return activity
    }

    /**
     * The latest revision and contentHash are read first and passed with a new request id, so
     * consecutive calls build on each other without conflicting.
     */
    private fun saveProfile(name: String, rowKey: String, role: String?, time: String = "1984-02-10 10:30"): JSONObject {
        val info = api.latestMyInfo(session.token)
        return api.saveAndSubmitMyInfo(
            session.token, rowKey, gregorianProfile(name, time), UUID.randomUUID().toString(), 0, "",
            info.getInt("revision"), info.getString("contentHash"), "", role, null,
        )
    }

    /**
     * The row is found by its label through rowValue. A missing label fails the test with the
     * label named in the message.
     */
    private fun MyInfoActivity.row(label: String): EditText = rowValue(label) ?: error("no row $label")

    /**
     * The uncertain checkbox is looked for only among the direct children of the value's row; null
     * means that row has none.
     */
    private fun MyInfoActivity.uncertainBox(value: EditText): CheckBox? =
        (value.parent as ViewGroup).let { row -> (0 until row.childCount).map(row::getChildAt).filterIsInstance<CheckBox>().firstOrNull() }

    private fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    private fun pickChoice(activity: MyInfoActivity, label: String, choice: String) {
        click(activity.row(label))
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // The item is matched by equality with the adapter entry, so the choice must match the
        // entry exactly.
        shadowOf(list).performItemClick((0 until list.adapter.count).first { list.adapter.getItem(it) == choice })
        idle()
        assertEquals(choice, activity.row(label).text.toString())
    }

    /**
     * The birthplace dialog has three lists, for province, city and district, each picked by the
     * index of the catalog entry so that it matches the full name.
     */
    private fun pickBirthPlace(activity: MyInfoActivity, fullName: String) {
        // A name the catalog cannot find fails here with a NullPointerException, before any dialog
        // is touched.
        val entry = ThreeEndChinaLocationCatalog.findByName(app, fullName)!!
        click(activity.row("出生地"))
        val lists = dialogViews(ListView::class.java)
        val provinces = ThreeEndChinaLocationCatalog.provinces(app)
        // performItemClick is called with a null view and an id of 0, relying on the dialog's item
        // listener using only the position.
        lists[0].performItemClick(null, provinces.indexOfFirst { it.provinceCode == entry.provinceCode }, 0)
        lists[1].performItemClick(null, ThreeEndChinaLocationCatalog.cities(app, entry.provinceCode).indexOfFirst { it.cityCode == entry.cityCode }, 0)
        // Finding the district relies on indexOf, which matches entries by equality.
        lists[2].performItemClick(null, ThreeEndChinaLocationCatalog.districts(app, entry.provinceCode, entry.cityCode).indexOf(entry), 0)
        confirmLatestDialog()
        assertEquals(fullName, activity.row("出生地").text.toString())
    }

    private fun select(spinner: Spinner, value: String) {
        // Idling before the lookup lets the spinner's adapter fill after the previous selection.
        // Idling afterwards lets its listener run.
        idle()
        val adapter = spinner.adapter
        spinner.setSelection((0 until adapter.count).first { adapter.getItem(it) == value })
        idle()
    }

    private fun confirmLatestDialog() {
        click((ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE))
    }

    private fun <T : View> dialogView(type: Class<T>): T = dialogViews(type).first()

    private fun <T : View> dialogViews(type: Class<T>): List<T> {
        // Idling first lets a dialog opened by the last click become the latest one before its
        // views are read.
        idle()
        return descendants(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance(type)
    }

    /**
     * A Button is a TextView, so buttons are skipped and the first plain TextView in each card is
     * taken as its title; children that are not ViewGroups are ignored.
     */
    private fun directoryRows(activity: MyInfoActivity): List<Pair<String, TextView>> {
        val host = activity.findViewById<LinearLayout>(R.id.layoutProfileDirectoryItems)
        return (0 until host.childCount).mapNotNull { index ->
            (host.getChildAt(index) as? ViewGroup)?.let { card -> textViews(card).firstOrNull { it !is Button } }?.let { it.text.toString() to it }
        }
    }

    private fun directoryText(activity: MyInfoActivity) = directoryRows(activity).joinToString("\n") { it.first }

    private fun directoryBoxes(activity: MyInfoActivity) =
        descendants(activity.findViewById(R.id.layoutProfileDirectoryItems)).filterIsInstance<CheckBox>()

    private fun textViews(view: View) = descendants(view).filterIsInstance<TextView>()

    private fun texts(view: View) = textViews(view).map { it.text.toString() }

    private fun buttons(view: View) = descendants(view).filterIsInstance<Button>()

    /**
     * Idling before the click settles pending work; idling after it lets the click's posted work
     * and any dialog it opens finish.
     */
    private fun click(view: View) {
        idle()
        view.performClick()
        idle()
    }
}
