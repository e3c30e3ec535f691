/*
 * Inflates each listed layout under the app theme and checks that every id a screen looks up
 * exists with an assignable type. It also checks the nesting the data calendar renderer relies on
 * and applies the strong reminder RemoteViews card with the same calls the card makes. All three
 * checks add to one shared problems list, which is asserted empty at the end. The whole run
 * therefore reports every mismatch together instead of stopping at the first one.
 */
package com.zalvato.threeendapp.infra

import android.app.PendingIntent
import android.content.Intent
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RemoteViews
import android.widget.ScrollView
import android.widget.TextView
import android.widget.ViewFlipper
import com.zalvato.threeendapp.R
import com.zalvato.threeendapp.ui.navigation.ThreeEndStatusFooterView
import com.zalvato.threeendapp.ui.watchface.offlineflame.OfflineFlameScaleHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ThreeEndLayoutsTest {
    /**
     * The app theme is wrapped around the application context so that themed attributes in the
     * layouts resolve during inflation.
     */
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_ThreeEndApp)

    /** The views each screen looks up, with the types its fields and casts need. */
    private val layouts: Map<Int, Map<Int, Class<out View>>> = mapOf(
        R.layout.activity_main to mapOf(
            R.id.startupRoot to View::class.java,
            R.id.tvStartupStatus to TextView::class.java,
            R.id.btnStartupAction to Button::class.java,
            R.id.startupStatusFooter to ThreeEndStatusFooterView::class.java,
        ),
        R.layout.activity_account to mapOf(
            R.id.etServerUrl to EditText::class.java,
            R.id.etLoginId to EditText::class.java,
            R.id.etPassword to EditText::class.java,
            R.id.etPasswordConfirm to EditText::class.java,
            R.id.tvTabLogin to TextView::class.java,
            R.id.tvTabRegister to TextView::class.java,
            R.id.btnLoginAccount to Button::class.java,
            R.id.btnRegisterAccount to Button::class.java,
            R.id.btnLoginHistory to Button::class.java,
            R.id.btnLogoutAccount to Button::class.java,
            R.id.btnApplyAccess to Button::class.java,
            R.id.tvAccountStatus to TextView::class.java,
            R.id.accountStatusFooter to ThreeEndStatusFooterView::class.java,
        ),
        R.layout.activity_my to mapOf(
            R.id.myHubRoot to View::class.java,
            R.id.layoutMyHubHero to View::class.java,
            R.id.layoutMyAccountCard to View::class.java,
            R.id.layoutMyOptionCard to View::class.java,
            R.id.tvMyLoginAccount to TextView::class.java,
            R.id.tvMyAccountSummary to TextView::class.java,
            R.id.tvMyHubStatus to TextView::class.java,
            R.id.btnMyLogin to Button::class.java,
            R.id.btnMyArchive to Button::class.java,
            R.id.btnMyReminderWatch to Button::class.java,
            R.id.btnMyLocationSettings to Button::class.java,
            R.id.threeEndBottomNavHost to ViewGroup::class.java,
        ),
        R.layout.activity_my_info to mapOf(
            R.id.myInfoScroll to ScrollView::class.java,
            R.id.tvMyInfoModeTitle to TextView::class.java,
            R.id.tvMyInfoAccount to TextView::class.java,
            R.id.tvMyInfoStatus to TextView::class.java,
            R.id.layoutInfoRows to LinearLayout::class.java,
            R.id.btnAddInfoRow to Button::class.java,
            R.id.tvResolvedBirthYear to TextView::class.java,
            R.id.tvResolvedGregorianTime to TextView::class.java,
            R.id.tvResolvedLunarTime to TextView::class.java,
            R.id.tvResolvedGanzhiTime to TextView::class.java,
            R.id.tvResolvedTimeAuthority to TextView::class.java,
            R.id.btnSavePersonalInfo to Button::class.java,
            R.id.btnReloadMyInfo to Button::class.java,
            R.id.btnNewPersonalInfo to Button::class.java,
            R.id.btnProfileDirectory to Button::class.java,
            R.id.layoutProfileDirectoryItems to LinearLayout::class.java,
            R.id.layoutProfileDirectoryFabs to LinearLayout::class.java,
            R.id.tvProfileArchiveSelectionCount to TextView::class.java,
            R.id.btnArchiveSelectedProfiles to Button::class.java,
            R.id.threeEndBottomNavHost to ViewGroup::class.java,
        ),
        R.layout.activity_geography to mapOf(
            R.id.geographyLocationRows to ViewGroup::class.java,
            R.id.geographyLocationLine to TextView::class.java,
            R.id.geographyCoordinateLine to TextView::class.java,
            R.id.threeEndBottomNavHost to ViewGroup::class.java,
        ),
        R.layout.activity_su3_directory to mapOf(
            R.id.tvSu3DirectoryStatus to TextView::class.java,
            R.id.btnSu3DirectoryRefresh to Button::class.java,
            R.id.layoutSu3Catalogs to LinearLayout::class.java,
        ),
        R.layout.activity_flame2_section to mapOf(
            R.id.flame2SectionRoot to View::class.java,
            R.id.tvFlame2SectionTitle to TextView::class.java,
            R.id.tvFlame2SectionSubtitle to TextView::class.java,
            R.id.tvFlame2SectionContent to TextView::class.java,
            R.id.btnFlame2SectionAction to Button::class.java,
            R.id.includeDataCalendar to View::class.java,
            R.id.gridDataDayCalendar to GridLayout::class.java,
            R.id.threeEndBottomNavHost to ViewGroup::class.java,
        ),
        R.layout.view_data_calendar to mapOf(
            R.id.layoutDataUserGanzhiBand to LinearLayout::class.java,
            R.id.layoutDataDynamicGanzhiBand to LinearLayout::class.java,
            R.id.layoutDataBigRunBand to LinearLayout::class.java,
            R.id.layoutDataYearBand to LinearLayout::class.java,
            R.id.layoutDataMonthBand to LinearLayout::class.java,
            R.id.gridDataDayCalendar to GridLayout::class.java,
            R.id.gridDataHourBand to GridLayout::class.java,
            R.id.gridDataKeBand to GridLayout::class.java,
            R.id.gridDataFenBand to GridLayout::class.java,
            R.id.tvDataCalendarMeta to TextView::class.java,
            R.id.tvDataUserGanzhiTitle to TextView::class.java,
            R.id.tvDataDynamicGanzhiTitle to TextView::class.java,
            R.id.tvDataBigRunBandTitle to TextView::class.java,
            R.id.tvDataYearBandTitle to TextView::class.java,
            R.id.tvDataMonthBandTitle to TextView::class.java,
            R.id.tvDataDayBandTitle to TextView::class.java,
            R.id.tvDataHourBandTitle to TextView::class.java,
            R.id.tvDataKeBandTitle to TextView::class.java,
            R.id.tvDataFenBandTitle to TextView::class.java,
        ),
        R.layout.activity_data_chart to mapOf(
            R.id.tvDataChartTitle to TextView::class.java,
            R.id.tvDataChartClock to TextView::class.java,
            R.id.btnDataChartNow to View::class.java,
            R.id.btnDataChartMenu to View::class.java,
            R.id.btnDataChartFullscreen to View::class.java,
            R.id.dataChartScroll to ScrollView::class.java,
            R.id.dataChartHolder to ViewGroup::class.java,
            R.id.threeEndBottomNavHost to ViewGroup::class.java,
        ),
        R.layout.activity_reminder_alert to mapOf(
            R.id.tvReminderAlertTitle to TextView::class.java,
            R.id.tvReminderAlertContent to TextView::class.java,
            R.id.btnReminderAlertStop to Button::class.java,
        ),
        R.layout.activity_watch to mapOf(
            R.id.watchPages to ViewGroup::class.java,
            R.id.watchFaceFlipper to ViewFlipper::class.java,
            R.id.watchDisplayPage to ViewGroup::class.java,
            R.id.watchDisplayContent to ViewGroup::class.java,
            R.id.watchTopRow to ViewGroup::class.java,
            R.id.watchFlameFaceSlot to ViewGroup::class.java,
            R.id.watchOfflineFlameHost to OfflineFlameScaleHost::class.java,
            R.id.watchGanzhiGroup to FrameLayout::class.java,
            R.id.watchOfflineGroupHost to FrameLayout::class.java,
            R.id.watchSetupPage to ViewGroup::class.java,
            R.id.watchSetupScroll to ScrollView::class.java,
            R.id.watchLoadingPanel to ViewGroup::class.java,
            R.id.watchLoadingSpinner to ProgressBar::class.java,
            R.id.watchUiLockMask to View::class.java,
            R.id.tvWatchFaceDots to TextView::class.java,
            R.id.tvWatchLoading to TextView::class.java,
            R.id.tvWatchStatus to TextView::class.java,
            R.id.tvWatchTrueSolar to TextView::class.java,
            R.id.tvWatchLocation to TextView::class.java,
            R.id.btnWatchAccount to Button::class.java,
            R.id.btnWatchInformation to Button::class.java,
            R.id.btnWatchLoadingRetry to Button::class.java,
            R.id.btnWatchLocation to Button::class.java,
            R.id.btnWatchPanelMenu to Button::class.java,
            R.id.btnWatchRefresh to Button::class.java,
            R.id.btnWatchReminderSettings to Button::class.java,
            R.id.btnWatchReturn to Button::class.java,
            R.id.btnWatchUiLock to Button::class.java,
        ),
    )

    @Test
    fun everyLayoutInflatesWithTheViewsItsScreenLooksUp() {
        // Problems are collected rather than asserted one by one, so a single run lists every
        // broken layout and id.
        val problems = mutableListOf<String>()
        layouts.forEach { (layout, views) ->
            val root = LayoutInflater.from(context).inflate(layout, FrameLayout(context), false)
            views.forEach { (id, type) ->
                val view = root.findViewById<View>(id)
                // A missing view and a view of the wrong class are reported the same way. For a
                // missing view, the message shows "null" as the found type.
                if (view == null || !type.isInstance(view)) {
                    // For example, a TextView found where a Button is needed yields
                    // "activity_main: btnStartupAction is TextView, needs Button".
                    problems += "${name(layout)}: ${name(id)} is ${view?.javaClass?.simpleName}, needs ${type.simpleName}"
                }
            }
        }
        // DataCalendarRenderer measures the ganzhi bands and the month band through their
        // HorizontalScrollView parents, and finds the "more" hint beside each ganzhi scroller.
        val calendar = LayoutInflater.from(context).inflate(R.layout.view_data_calendar, null, false)
        // The two ganzhi bands need both a HorizontalScrollView parent and a tagged hint beside
        // it. The month band only needs the scroller.
        listOf(R.id.layoutDataUserGanzhiBand, R.id.layoutDataDynamicGanzhiBand, R.id.layoutDataMonthBand).forEach { id ->
            val scroller = calendar.findViewById<View>(id).parent as? HorizontalScrollView
            // The hint is searched by tag within the scroller's own parent, so a hint placed
            // anywhere else in the calendar is not found.
            val hint = (scroller?.parent as? ViewGroup)?.findViewWithTag<View>("dataGanzhiMoreHint")
            if (scroller == null || (id != R.id.layoutDataMonthBand && hint == null)) problems += "view_data_calendar: ${name(id)} nesting"
        }
        // The strong reminder card is a RemoteViews layout: it must apply with the calls the card makes.
        val card = RemoteViews(context.packageName, R.layout.notification_strong_reminder).apply {
            setTextViewText(R.id.tvStrongReminderTarget, "target")
            setTextViewText(R.id.tvStrongReminderSetting, "setting")
            setImageViewResource(R.id.btnStrongReminderStop, R.drawable.ic_strong_reminder_stopped)
            setOnClickPendingIntent(
                R.id.btnStrongReminderStop,
                PendingIntent.getBroadcast(context, 0, Intent("stop"), PendingIntent.FLAG_IMMUTABLE),
            )
        }.apply(context, FrameLayout(context))
        // The applied text and the presence of a click listener show that the recorded actions
        // actually reached the inflated views.
        if (card.findViewById<TextView>(R.id.tvStrongReminderSetting).text.toString() != "setting" ||
            !card.findViewById<ImageView>(R.id.btnStrongReminderStop).hasOnClickListeners()
        ) problems += "notification_strong_reminder: RemoteViews calls"
        // Comparing against an empty list makes a failure print every collected problem message.
        assertEquals(emptyList<String>(), problems)
    }

    /**
     * Resource entry names make messages readable, for example "activity_main" instead of a raw
     * integer id.
     */
    private fun name(id: Int): String = context.resources.getResourceEntryName(id)
}
