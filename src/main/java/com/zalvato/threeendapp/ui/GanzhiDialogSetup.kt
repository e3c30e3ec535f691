/*
 * Wires the positive button of the four-pillar dialog once that dialog is shown; replacing the
 * button's click handler keeps the dialog open after a click. A click reads the year, month, day
 * and hour stem and branch spinners, saves them as drafts, and stops with a prompt unless all four
 * pillars are complete. A complete set is written to target as one text, the candidate years for
 * the year pillar are looked up, and the dialog's button is disabled while showGanzhiYearPicker
 * handles the next step.
 */
package com.zalvato.threeendapp.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.EditText
import android.widget.Spinner
import com.zalvato.threeendapp.core.ThreeEndGanzhiYearOptions

internal class GanzhiDialogSetup(
    private val dialog: AlertDialog,
    private val activity: MyInfoActivity,
    private val flow: Int,
    private val yearPair: Pair<Spinner, Spinner>,
    private val monthPair: Pair<Spinner, Spinner>,
    private val dayPair: Pair<Spinner, Spinner>,
    private val hourPair: Pair<Spinner, Spinner>,
    private val target: EditText,
) : (AlertDialog) -> Unit {
    /**
     * Joins stem and branch, such as 甲 and 子 into "甲子", or returns null when either spinner has no
     * item, a blank item or the "未选" placeholder.
     */
    private fun selectedGanzhi(pair: Pair<Spinner, Spinner>): String? {
        val stem = pair.first.selectedItem?.toString().orEmpty()
        val branch = pair.second.selectedItem?.toString().orEmpty()
        return if (stem.isBlank()
                || branch.isBlank()
                || stem == "未选"
                || branch == "未选"
            ) {
                null
            } else {
                stem + branch
            }
    }

    override fun invoke(alert: AlertDialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            // Clicks from an outdated flow or dialog are ignored.
            if (!activity.isGanzhiFlowCurrent(flow, dialog)) return@setOnClickListener
            val year = selectedGanzhi(yearPair).orEmpty()
            val month = selectedGanzhi(monthPair).orEmpty()
            val day = selectedGanzhi(dayPair).orEmpty()
            val hour = selectedGanzhi(hourPair).orEmpty()
            // Drafts are stored before the completeness check so partial picks survive; indexes 0
            // to 3 are year, month, day and hour, and anything other than two characters resets
            // that slot to an empty draft.
            listOf(year, month, day, hour).forEachIndexed { index, value ->
                activity.ganzhiPillarDrafts[index] = if (value.length == 2) {
                    MyInfoActivity.GanzhiPillarDraft(value.take(1), value.takeLast(1))
                } else {
                    MyInfoActivity.GanzhiPillarDraft()
                }
            }
            activity.markDraftTouched()
            if (listOf(
                    year,
                    month,
                    day,
                    hour,
                ).any(String::isBlank)
            ) {
                activity.show("请先完成第1步：选全年柱、月柱、日柱、时柱。")
                return@setOnClickListener
            }
            val ganzhiText = "${year}年${month}月${day}日${hour}时"
            // Only a changed text drops the earlier confirmation and resolved times; clicking
            // again with the same pillars keeps them.
            if (target.text.toString() != ganzhiText) {
                activity.invalidateGanzhiConfirmation()
                activity.clearResolvedTimes()
                target.setText(ganzhiText)
            }
            activity.show("四柱已显示；请继续选择出生年份并完成服务器核对。")
            // Candidate years depend on the year pillar alone; month, day and hour only travel on
            // to the picker.
            val years = ThreeEndGanzhiYearOptions.optionsForGanzhi(year)
            if (years.isEmpty()) {
                activity.show("所选年柱没有可核对的具体年份。")
                return@setOnClickListener
            }
            // 选择年份期间禁用四柱确认框的确认按钮，确认框保持打开。
            val parentButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            // This handler never re-enables the button, not even on the early returns above, which
            // all come before this line.
            parentButton.isEnabled = false
            activity.showGanzhiYearPicker(
                parentDialog = dialog,
                years = years,
                ganzhiText = ganzhiText,
                year = year,
                month = month,
                day = day,
                hour = hour,
                target = target,
                flow = flow,
            )
        }
    }
}
