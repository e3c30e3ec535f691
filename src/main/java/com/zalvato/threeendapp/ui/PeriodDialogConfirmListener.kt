/*
 * Dialog button listener that hands its captured period holder, five spinners, input, activity and
 * confirmed flag, with the clicked dialog and button, to MyInfoActivity.confirmPeriodDialog.
 */
package com.zalvato.threeendapp.ui

import android.content.DialogInterface
import android.widget.EditText
import android.widget.Spinner
import kotlin.jvm.internal.Ref

/**
 * The Ref holders are shared boxes, so any write to their element is seen by the code that built
 * this listener.
 */
class PeriodDialogConfirmListener(
    val periodId: Ref.ObjectRef<*>,
    val firstSpinner: Spinner,
    val secondSpinner: Spinner,
    val thirdSpinner: Spinner,
    val input: EditText,
    val fourthSpinner: Spinner,
    val fifthSpinner: Spinner,
    val activity: MyInfoActivity,
    val confirmed: Ref.BooleanRef
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        MyInfoActivity.confirmPeriodDialog(this.periodId, this.firstSpinner, this.secondSpinner, this.thirdSpinner, this.input, this.fourthSpinner, this.fifthSpinner, this.activity, this.confirmed, dialog, which)
    }
}
