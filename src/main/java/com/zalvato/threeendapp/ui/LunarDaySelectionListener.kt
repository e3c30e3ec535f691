/*
 * Handles a selection on the day spinner while the shared rebuilding flag is clear. It first calls
 * MyInfoActivity.refreshDays with the current day number, then captureLunarDraft with all five
 * spinners, the pickerReady flag and the month options.
 */
package com.zalvato.threeendapp.ui

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import com.zalvato.threeendapp.core.ThreeEndLunarDateRules
import kotlin.jvm.internal.Ref

class LunarDaySelectionListener internal constructor(
    private val rebuilding: Ref.BooleanRef,
    private val day: Spinner,
    private val monthOptions: Ref.ObjectRef<List<ThreeEndLunarDateRules.MonthOption>>,
    private val month: Spinner,
    private val activity: MyInfoActivity,
    private val pickerReady: Ref.BooleanRef,
    private val year: Spinner,
    private val shichen: Spinner,
    private val ke: Spinner
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (rebuilding.element) {
            return
        }
        // refreshDays runs before captureLunarDraft, so the capture reads whatever state that call
        // leaves behind.
        MyInfoActivity.refreshDays(
            monthOptions,
            month,
            day,
            activity,
            day.selectedItemPosition + 1
        )
        MyInfoActivity.captureLunarDraft(
            pickerReady,
            monthOptions,
            month,
            activity,
            year,
            day,
            shichen,
            ke
        )
    }

    /**
     * Losing the selection neither refreshes nor captures.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
