/*
 * Reacts to a new stem: refreshPairRow rebuilds the branch choices for it, then the pillar's draft
 * is either recaptured from the spinners or its earlier branch is selected again. This lets a stem
 * change that keeps the same stem, such as a spinner refresh, restore the branch the user had
 * picked.
 */
package com.zalvato.threeendapp.ui

import android.view.View
import android.widget.AdapterView
import android.widget.AdapterView.OnItemSelectedListener
import android.widget.Spinner

class StemChangeListener(
    private val activity: MyInfoActivity,
    private val index: Int,
    private val stem: Spinner,
    private val branch: Spinner,
    private val yang: List<String>,
    private val yin: List<String>,
) : OnItemSelectedListener {
    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long,
    ) {
        // Read before refreshPairRow runs, so the comparison below uses the draft as it was before
        // this change.
        val oldDraft = activity.ganzhiPillarDrafts[index]
        refreshPairRow(stem, yang, yin, branch, activity)
        // The placeholder becomes an empty string, matching an empty draft stem.
        val selectedStem = stem.selectedItem?.toString().orEmpty().takeUnless { it == "未选" }.orEmpty()
        // A different stem, or a draft with no branch, stores whatever the spinners now show.
        if (selectedStem != oldDraft.stem || oldDraft.branch.isBlank()) {
            captureBranch(stem, branch, activity, index)
            return
        }
        // If the adapter is not a Flame2ChoiceAdapter or lacks the saved branch, the selection is
        // left as refreshPairRow set it.
        val adapter = branch.adapter as? Flame2ChoiceAdapter
        val branchPosition = adapter?.getPosition(oldDraft.branch) ?: -1
        if (branchPosition >= 0) {
            branch.setSelection(branchPosition)
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
