/*
 * Dialog button listener that hands its captured district holder, three integers, time picker,
 * activity and input, with the clicked dialog and button, to MyInfoActivity.confirmTimeDialog.
 */
package com.zalvato.threeendapp.ui

import android.content.DialogInterface
import android.widget.EditText
import android.widget.TimePicker
import kotlin.jvm.internal.Ref

class TimeDialogConfirmListener(
    val district: Ref.ObjectRef<*>,
    val firstValue: Int,
    val secondValue: Int,
    val thirdValue: Int,
    val timePicker: TimePicker,
    val activity: MyInfoActivity,
    val input: EditText
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        MyInfoActivity.confirmTimeDialog(district, firstValue, secondValue, thirdValue, timePicker, activity, input, dialog, which)
    }

}
