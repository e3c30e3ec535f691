/*
 * When the year-choice dialog is shown, this wires its positive button so that a picked Ganzhi
 * year is checked with the server before it is applied to the form. A click needs a selected
 * option and a birth place. If the birth place is empty, a location picker opens first.
 * confirmSelectedYear then checks that the flow is still current and that the session is valid and
 * bound to this form, shows a blocking progress dialog, and runs the checks on activity.worker.
 * The worker compares the server's year options and confirmation response with local values.
 * Results come back through postIfRequestCurrent with the request token. The shared
 * confirmationInFlight flag and the button's enabled state block a second submission while one is
 * pending.
 */
package com.zalvato.threeendapp.ui

import android.app.AlertDialog
import android.widget.EditText
import com.zalvato.threeendapp.core.ThreeEndGanzhiYearOptions
import com.zalvato.threeendapp.core.ThreeEndSession
import com.zalvato.threeendapp.core.isExpired
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * yearDialog and selectedIndex are Ref cells shared with the caller and are read when clicked, not
 * when constructed, so later selection changes are seen here.
 */
internal class GanzhiYearDialogShowListener(
    private val yearDialog: Ref.ObjectRef<AlertDialog?>,
    private val selectedIndex: Ref.IntRef,
    private val activity: MyInfoActivity,
    private val flow: Int,
    private val parentDialog: AlertDialog,
    private val options: List<ThreeEndGanzhiYearOptions.YearOption>,
    private val year: String,
    private val ganzhiText: String,
    private val month: String,
    private val day: String,
    private val hour: String,
    private val target: EditText
) : (AlertDialog) -> Unit {
    override fun invoke(it: AlertDialog) {
                val dialog = yearDialog.element
                    ?: throw UninitializedPropertyAccessException("lateinit property yearDialog has not been initialized")
                val confirmButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                // These two cells are created fresh on each show and are shared by the click
                // handler, the worker closure and both result callbacks.
                val confirmationInFlight = Ref.BooleanRef()
                val confirmationDialog = Ref.ObjectRef<AlertDialog?>()
                // The button starts disabled while no year is chosen, that is, while the index is
                // still below zero.
                confirmButton.isEnabled = selectedIndex.element >= 0
                confirmButton.setOnClickListener { fun confirmSelectedYear(option: ThreeEndGanzhiYearOptions.YearOption, birthPlace: String) {
            val activeYearDialog = yearDialog.element
                ?: throw UninitializedPropertyAccessException("lateinit property yearDialog has not been initialized")
            // This returns silently if the flow was replaced or a confirmation is already pending,
            // so repeated clicks cannot start parallel requests.
            if (!activity.isGanzhiFlowCurrent(flow, parentDialog, activeYearDialog) || confirmationInFlight.element) {
                return
            }
            // A missing or expired session stops before any UI change, so the button stays usable.
            val session = activity.sessions.load()?.takeUnless(ThreeEndSession::isExpired) ?: run {
                activity.show("登录已失效，请重新登录。")
                return
            }
            // This rejects a session whose binding differs from the one the form was opened with.
            if (activity.bindingOf(session) != activity.formSessionBinding) {
                activity.show("账号已切换，请重新打开资料页。")
                return
            }
            // The request token from beginRequest gates both callbacks, so a result from a
            // replaced request is dropped.
            val request = activity.beginRequest(session)
            confirmationInFlight.element = true
            confirmButton.isEnabled = false
            confirmationDialog.element = Flame2DialogStyle
                .builder(activity)
                .setTitle("正在核对干支时间")
                .setMessage("正在根据出生年份和出生地向服务器核对，请稍候。")
                .setCancelable(false)
                .create()
                .also(Flame2DialogStyle::show)
            activity.worker.execute {
                runCatching {
                    // validateSelectedYear must accept the option's year against the Ganzhi year
                    // string. A null result aborts through runCatching.
                    val localSubmissionOption =
                        ThreeEndGanzhiYearOptions.validateSelectedYear(option.year, year)
                            ?: error("ganzhi_selected_year_mismatch")
                    // The server's year options must match the locally offered list exactly.
                    val serverOptions = activity.gateway.profile.ganzhiYearOptions(session, ganzhiText)
                        .getJSONArray("options")
                    // An empty local list fails even when the server also returns none, so zero
                    // options never passes.
                    if (serverOptions.length() != options.size || options.isEmpty()) {
                        error("ganzhi_year_options_mismatch")
                    }
                    options.forEachIndexed { index, expected ->
                        val actual = serverOptions.getJSONObject(index)
                        // Each server entry must have exactly three keys. An extra or missing
                        // field fails even if year, ganzhi and label agree.
                        if (
                            actual.length() != 3 ||
                            actual.getInt("year") != expected.year ||
                            actual.getString("ganzhi") != expected.ganzhi ||
                            actual.getString("yearLabel") != expected.label
                        ) {
                            error("ganzhi_year_options_mismatch")
                        }
                    }
                    val response = activity.gateway.profile.confirmGanzhiTime(
                        session,
                        option.year,
                        ganzhiText,
                        birthPlace
                    )
                    // Missing match or resolved objects throw JSONException, which runCatching
                    // routes to onFailure.
                    val serverMatch = response.getJSONObject("match")
                    val resolved = response.getJSONObject("resolved")
                    val displays = response.optJSONObject("displays")
                        ?: error("ganzhi_resolution_displays_missing")
                    val yearLabel = serverMatch.getString("yearLabel")
                    // The match needs exactly six keys, and the decade span must be inclusive. For
                    // example, xunStartYear 1984 requires xunEndYear 1993.
                    if (
                        serverMatch.length() != 6 ||
                        serverMatch.getInt("year") != localSubmissionOption.year ||
                        yearLabel != localSubmissionOption.label ||
                        serverMatch.getString("ganzhi") != year ||
                        serverMatch.getInt("xunStartYear") != localSubmissionOption.xunStartYear ||
                        serverMatch.getInt("xunEndYear") != localSubmissionOption.xunStartYear + 9 ||
                        serverMatch.getInt("xunIndex") != localSubmissionOption.xunIndex
                    ) {
                        error("ganzhi_timeline_invalid")
                    }
                    // yearAxis needs exactly five keys, and the resolved pillars must equal the
                    // year, month, day and hour strings this listener was built with.
                    val yearAxis = resolved.getJSONObject("yearAxis")
                    if (
                        yearAxis.length() != 5 ||
                        yearAxis.getString("yearLabel") != yearLabel ||
                        yearAxis.getInt("year") != option.year ||
                        yearAxis.getInt("xunStartYear") != localSubmissionOption.xunStartYear ||
                        resolved.getString("yearGanzhi") != year ||
                        resolved.getString("monthGanzhi") != month ||
                        resolved.getString("dayGanzhi") != day ||
                        resolved.getString("hourGanzhi") != hour
                    ) {
                        error("ganzhi_resolution_mismatch")
                    }
                    val displayGregorian = activity.resolutionText(displays, "gregorian")
                    val displayLunar = activity.resolutionText(displays, "lunar")
                    val displayGanzhi = activity.resolutionText(displays, "ganzhi")
                    val ganzhiDisplay = displays.optJSONObject("ganzhi")
                    // With pillars A, B, C and D this builds "A年B月C日D时". The Ganzhi display only
                    // has to start with it, so trailing text is allowed.
                    val expectedFourPillars = year + "年" + month + "月" + day + "日" + hour + "时"
                    if (
                        displayGregorian.isBlank() ||
                        displayLunar.isBlank() ||
                        !displayGanzhi.startsWith(expectedFourPillars) ||
                        ganzhiDisplay?.optString("selectedYear").orEmpty() != yearLabel
                    ) {
                        error("ganzhi_resolution_displays_invalid")
                    }
                    // A missing anchorContextId becomes empty, and a blank candidateStandardTime
                    // falls back to standardTime. displays holds a reparsed copy of the whole
                    // response.
                    MyInfoActivity.GanzhiConfirmationDraft(
                        yearLabel = yearLabel,
                        confirmationId = response.getString("ganzhiConfirmationId"),
                        anchorContextId = response.optJSONObject("anchorContext")
                            ?.optString("anchorContextId").orEmpty(),
                        candidateStandardTime = resolved.optString("candidateStandardTime")
                            .ifBlank { resolved.optString("standardTime") },
                        trueSolarTime = resolved.optString("trueSolarTime"),
                        displays = JSONObject(response.toString())
                    )
                }.onSuccess { confirmed ->
                    activity.postIfRequestCurrent(request) {
                        // The progress dialog is dismissed before the flow check, so it never
                        // stays on screen.
                        confirmationDialog.element?.dismiss()
                        confirmationDialog.element = null
                        val twoStepDialog = checkNotNull(yearDialog.element)
                        val targetDialog = checkNotNull(parentDialog)
                        // The flow is checked again after the dismiss, so the draft is applied
                        // only if dismissing left the flow current. confirmationInFlight is never
                        // reset on success.
                        if (!activity.isGanzhiFlowCurrent(flow, targetDialog, twoStepDialog)) return@postIfRequestCurrent
                        twoStepDialog.dismiss()
                        if (!activity.isGanzhiFlowCurrent(flow, targetDialog, twoStepDialog)) return@postIfRequestCurrent
                        activity.applyGanzhiConfirmationDraft(target, confirmed)
                        activity.show("第2步已完成：已按公历${confirmed.yearLabel}逐日一一对应，自动确定六十甲子年份；当前仍是出生资料草稿，完成第3步并保存资料前不会建仓。")
                    }
                }.onFailure { error ->
                    activity.postIfRequestCurrent(request) {
                        confirmationDialog.element?.dismiss()
                        confirmationDialog.element = null
                        val twoStepDialog = checkNotNull(yearDialog.element)
                        val targetDialog = checkNotNull(parentDialog)
                        if (!activity.isGanzhiFlowCurrent(flow, targetDialog, twoStepDialog)) return@postIfRequestCurrent
                        // In-flight state and the button are restored only while the flow is
                        // current. Otherwise the stale dialog stays locked.
                        confirmationInFlight.element = false
                        confirmButton.isEnabled = true
                        activity.showError(error)
                    }
                }
            }
        }
        // Here the click handler itself begins. confirmSelectedYear above is a local function that
        // captures this click's state.
        val clickedYearDialog = yearDialog.element
            ?: throw UninitializedPropertyAccessException("lateinit property yearDialog has not been initialized")
        if (!activity.isGanzhiFlowCurrent(flow, parentDialog, clickedYearDialog) || confirmationInFlight.element) {
            return@setOnClickListener
        }
        // An index of -1 or one past the list end yields null, which prompts for a selection.
        val option = options.getOrNull(selectedIndex.element) ?: run {
            activity.show("第2步尚未完成：必须先选择具体出生年份。")
            return@setOnClickListener
        }
        // A missing 出生地 row gives an empty string, the same as a blank entry.
        val birthPlace = activity.rowValue("出生地")?.text?.toString()?.trim().orEmpty()
        if (birthPlace.isBlank()) {
            activity.ganzhiCandidateYearChoice = option.label
            activity.show("第3步需要出生地；选好后将自动继续当前年份的干支时间核对。")
            // The picker callback rechecks the flow, because the dialogs may have changed while
            // the picker was open. It then writes the place into the row and confirms the option
            // captured at click time.
            activity.showLocationPicker { selectedBirthPlace ->
                if (!activity.isGanzhiFlowCurrent(flow, parentDialog, checkNotNull(yearDialog.element))) {
                    return@showLocationPicker
                }
                activity.rowValue("出生地")?.setText(selectedBirthPlace)
                confirmSelectedYear(option, selectedBirthPlace)
            }
            return@setOnClickListener
        }
        confirmSelectedYear(option, birthPlace)
            }
    }
}
