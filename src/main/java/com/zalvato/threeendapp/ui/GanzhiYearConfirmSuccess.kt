/*
 * Applies a confirmed Ganzhi year once confirmation succeeds, provided the picker flow is still
 * current. It writes the pillar text into the target field, copies the confirmation draft's year,
 * ids and standard time onto the activity, refreshes the resolved and true solar time displays,
 * then closes the whole picker dialog stack.
 */
package com.zalvato.threeendapp.ui

import android.app.AlertDialog
import android.widget.EditText
import kotlin.jvm.internal.Ref

private class GanzhiYearConfirmSuccess(
    private val activity: MyInfoActivity,
    private val flow: Int,
    private val parentDialog: AlertDialog,
    private val yearDialog: Ref.ObjectRef<AlertDialog?>,
    private val target: EditText,
    private val ganzhiText: String,
    private val confirmed: MyInfoActivity.GanzhiConfirmationDraft,
    private val confirmationDialog: Ref.ObjectRef<AlertDialog?>,
) : () -> Unit {
    override fun invoke() {
        // Results from a superseded picker flow are ignored.
        if (!activity.isGanzhiFlowCurrent(
                flow,
                parentDialog,
                yearDialog.element ?: throw UninitializedPropertyAccessException("lateinit property yearDialog has not been initialized"),
            )
        ) return
        target.setText(ganzhiText)
        // The same label is stored as both the chosen and the candidate year.
        activity.ganzhiYearChoice = confirmed.yearLabel
        activity.ganzhiCandidateYearChoice = confirmed.yearLabel
        activity.ganzhiConfirmationId = confirmed.confirmationId
        activity.controlledTimelineAnchorContextId = confirmed.anchorContextId
        activity.controlledTimelineAnchor = confirmed.standardTime
        activity.rowValue("时间主源")?.setText("干支时间")
        activity.renderResolvedTimes(confirmed.response)
        activity.refreshTrueSolarPreview(confirmed.trueSolarTime)
        // Only the wording changes with profile mode; nothing is saved here, which the message
        // states.
        val saveLabel = if (activity.profileMode == MyInfoActivity.ProfileMode.NEW) "保存主用户" else "确认保存到信息"
        activity.show("干支时间核对成功（仅完成时间核对）；资料尚未保存、尚未提交。请点击“$saveLabel”。")
        (yearDialog.element ?: throw UninitializedPropertyAccessException("lateinit property yearDialog has not been initialized")).dismiss()
        parentDialog.dismiss()
        confirmationDialog.element?.dismiss()
        confirmationDialog.element = null
    }
}
