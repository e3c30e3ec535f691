/*
 * Spinner listener that stores the branch of the pillar at index through captureBranch each time a
 * branch item is selected; clearing the selection does nothing.
 */
package com.zalvato.threeendapp.ui

import android.view.View
import android.widget.AdapterView
import android.widget.AdapterView.OnItemSelectedListener
import android.widget.Spinner

class BranchCaptureListener(
    private val stem: Spinner,
    private val branch: Spinner,
    private val activity: MyInfoActivity,
    private val index: Int,
) : OnItemSelectedListener {
    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long,
    ) {
        captureBranch(stem, branch, activity, index)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
