/*
 * Ignores selection events while the shared rebuilding flag is set. Otherwise it hands the month,
 * year, day, shichen and ke spinners, the pickerReady flag and the month options to
 * MyInfoActivity.captureLunarDraft.
 */
package com.zalvato.threeendapp.ui

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import com.zalvato.threeendapp.core.ThreeEndLunarDateRules
import kotlin.jvm.internal.Ref

class LunarCaptureSelectionListener internal constructor(
    private val rebuilding: Ref.BooleanRef,
    private val pickerReady: Ref.BooleanRef,
    private val monthOptions: Ref.ObjectRef<List<ThreeEndLunarDateRules.MonthOption>>,
    private val month: Spinner,
    private val activity: MyInfoActivity,
    private val year: Spinner,
    private val day: Spinner,
    private val shichen: Spinner,
    private val ke: Spinner
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The flag is read from a shared Ref on each event, so a true value set elsewhere
        // suppresses every capture until that code clears it.
        if (rebuilding.element) {
            return
        }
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
     * Losing the selection captures nothing.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
