/*
 * Handles a chosen birth place for one candidate year of the four-pillar check. It first checks
 * that the ganzhi flow and both dialogs are still current and that no confirmation is already
 * running, then forwards every captured value plus the place to confirmSelectedYear. The Ref
 * holders are shared mutable cells, so the year dialog and in-flight flag are read as they stand
 * when the callback fires, not as they were at construction.
 */
package com.zalvato.threeendapp.ui

import android.app.AlertDialog
import android.widget.Button
import android.widget.EditText
import com.zalvato.threeendapp.core.ThreeEndGanzhiYearOptions
import kotlin.jvm.internal.Ref

internal class BirthPlaceSelected(
    private val activity: MyInfoActivity,
    private val flow: Int,
    private val parentDialog: AlertDialog,
    private val yearDialog: Ref.ObjectRef<AlertDialog>,
    private val confirmationInFlight: Ref.BooleanRef,
    private val option: ThreeEndGanzhiYearOptions.YearOption,
    private val confirmButton: Button,
    private val confirmationDialog: Ref.ObjectRef<AlertDialog?>,
    private val year: String,
    private val ganzhiText: String,
    private val options: List<ThreeEndGanzhiYearOptions.YearOption>,
    private val month: String,
    private val day: String,
    private val hour: String,
    private val target: EditText,
) : (String) -> Unit {
    override fun invoke(selectedBirthPlace: String) {
        // The year dialog must be stored in its holder before any place is picked; an empty holder
        // throws the same exception a lateinit read would.
        val currentYearDialog = yearDialog.element
            ?: throw UninitializedPropertyAccessException("lateinit property yearDialog has not been initialized")
        // A callback left over from a replaced flow or from closed dialogs returns without doing
        // anything.
        if (!activity.isGanzhiFlowCurrent(
                flow,
                parentDialog,
                currentYearDialog,
            )
        ) {
            return
        }
        // Only reads the flag, so a second pick during a running confirmation is dropped rather
        // than queued.
        if (confirmationInFlight.element) return
        confirmSelectedYear(
            activity = activity,
            flow = flow,
            parentDialog = parentDialog,
            yearDialog = yearDialog,
            confirmationInFlight = confirmationInFlight,
            confirmButton = confirmButton,
            confirmationDialog = confirmationDialog,
            year = year,
            ganzhiText = ganzhiText,
            options = options,
            month = month,
            day = day,
            hour = hour,
            target = target,
            option = option,
            birthPlace = selectedBirthPlace,
        )
    }
}
