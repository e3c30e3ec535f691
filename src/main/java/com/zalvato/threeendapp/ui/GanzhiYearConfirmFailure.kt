/*
 * Handles a failed Ganzhi year confirmation: if the picker flow is still current, it undoes the
 * in-flight state so the user can retry, then reports the error. The Ref holders are shared with
 * the code that built this callback, so writes made here are visible there.
 */
package com.zalvato.threeendapp.ui

import android.app.AlertDialog
import android.widget.Button
import com.zalvato.threeendapp.core.threeEndErrorText
import kotlin.jvm.internal.Ref

private class GanzhiYearConfirmFailure(
    private val activity: MyInfoActivity,
    private val flow: Int,
    private val parentDialog: AlertDialog,
    private val yearDialog: Ref.ObjectRef<AlertDialog?>,
    private val confirmationDialog: Ref.ObjectRef<AlertDialog?>,
    private val confirmationInFlight: Ref.BooleanRef,
    private val confirmButton: Button,
    private val error: Throwable,
) : () -> Unit {
    /**
     * yearDialog must already be set when this runs; an unset holder throws rather than being
     * treated as a stale flow.
     */
    override fun invoke() {
        // Results from a superseded picker flow are ignored.
        if (!activity.isGanzhiFlowCurrent(
                flow,
                parentDialog,
                yearDialog.element ?: throw UninitializedPropertyAccessException("lateinit property yearDialog has not been initialized"),
            )
        ) return
        confirmationDialog.element?.dismiss()
        confirmationDialog.element = null
        // Clearing the flag and re-enabling the button together allow another confirm attempt.
        confirmationInFlight.element = false
        confirmButton.isEnabled = true
        // Matches the exact message string; any other code, including a null message, falls
        // through to the generic text with the error's detail.
        val userMessage = when (error.message) {
            "ganzhi_resolution_displays_missing", "ganzhi_resolution_displays_invalid", "ganzhi_timeline_invalid", "ganzhi_year_options_mismatch", "ganzhi_resolution_mismatch", "profile_ganzhi_pillars_mismatch", "ganzhi_selected_year_mismatch" ->
                "所选具体年份与四柱时间不匹配，请重新选年份或返回修改四柱。"
            "profile_ganzhi_four_pillars_required", "profile_ganzhi_pillars_incomplete" ->
                "四柱不完整，请返回补全年柱、月柱、日柱、时柱。"
            else ->
                "干支时间轴核对失败：${threeEndErrorText(error)}"
        }
        activity.show(userMessage)
        // The button has no listener, so it only closes this notice; the year picker and parent
        // dialog are not dismissed and stay open.
        val dialog = Flame2DialogStyle.builder(activity)
            .setTitle("干支时间核对失败")
            .setMessage(userMessage)
            .setPositiveButton("返回年份选择", null)
            .create()
        Flame2DialogStyle.show(dialog)
    }
}
