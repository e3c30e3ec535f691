/*
 * Holds every argument of one year-picker step so that runYearPickerAction can be run later as a
 * Runnable. The plain values are fixed when the object is built, while the dialog holders and the
 * in-flight flag are shared Ref cells, so their contents are read only when runYearPickerAction
 * uses them. Since run must return Unit, runYearPickerAction returns Unit as well.
 */
package com.zalvato.threeendapp.ui

import android.app.AlertDialog
import android.widget.Button
import android.widget.EditText
import com.zalvato.threeendapp.core.ThreeEndGanzhiYearOptions
import com.zalvato.threeendapp.core.ThreeEndSession
import kotlin.jvm.internal.Ref

internal class YearPickerRunnable(
    private val activity: MyInfoActivity,
    private val option: ThreeEndGanzhiYearOptions.YearOption,
    private val year: String,
    private val session: ThreeEndSession,
    private val ganzhiText: String,
    private val options: List<ThreeEndGanzhiYearOptions.YearOption>,
    private val month: String,
    private val day: String,
    private val hour: String,
    private val yearLabel: String,
    private val context: MyInfoActivity.FormRequestContext,
    private val flow: Int,
    private val parentDialog: AlertDialog,
    private val yearDialog: Ref.ObjectRef<AlertDialog>,
    private val target: EditText,
    private val confirmationDialog: Ref.ObjectRef<AlertDialog?>,
    private val confirmationInFlight: Ref.BooleanRef,
    private val confirmButton: Button,
) : Runnable {
    /**
     * Each field is passed by the same name, so a new parameter on runYearPickerAction needs a
     * matching field and argument here.
     */
    override fun run() =
        activity.runYearPickerAction(
                option = option,
                year = year,
                session = session,
                ganzhiText = ganzhiText,
                options = options,
                month = month,
                day = day,
                hour = hour,
                yearLabel = yearLabel,
                context = context,
                flow = flow,
                parentDialog = parentDialog,
                yearDialog = yearDialog,
                target = target,
                confirmationDialog = confirmationDialog,
                confirmationInFlight = confirmationInFlight,
                confirmButton = confirmButton,
            )
}
