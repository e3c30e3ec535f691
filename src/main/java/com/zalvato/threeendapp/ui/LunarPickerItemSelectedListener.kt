/*
 * Reacts to a spinner selection by rebuilding the lunar month list around the previously chosen
 * month and day, then recording the picker values as a draft through MyInfoActivity.
 */
package com.zalvato.threeendapp.ui

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import com.zalvato.threeendapp.core.ThreeEndLunarDateRules
import kotlin.jvm.internal.Ref

class LunarPickerItemSelectedListener(
    private val rebuilding: Ref.BooleanRef,
    private val monthOptions: Ref.ObjectRef<List<ThreeEndLunarDateRules.MonthOption>>,
    private val month: Spinner,
    private val day: Spinner,
    private val year: Spinner,
    private val activity: MyInfoActivity,
    private val pickerReady: Ref.BooleanRef,
    private val shichen: Spinner,
    private val ke: Spinner
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
                // While rebuilding is set, selections are ignored, so spinner changes made during
                // a rebuild do not trigger another one.
                if (rebuilding.element) return
                // The old month and day are read before the refresh replaces the options. Day
                // position 0 means day 1, and an absent month defaults to month 1, not leap.
                val previousMonth = monthOptions.element.getOrNull(month.selectedItemPosition)
                val previousDay = day.selectedItemPosition + 1
                MyInfoActivity.refreshLunarMonths(
                    rebuilding,
                    year,
                    monthOptions,
                    month,
                    activity,
                    day,
                    previousMonth?.monthNumber ?: 1,
                    previousMonth?.isLeap ?: false,
                    previousDay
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
     * Clearing the selection needs no handling.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
