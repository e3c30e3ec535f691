/*
 * Runs after deleting the selected archive rows fails: it clears the busy flag, refreshes the
 * selection tools, then shows the error text.
 */
package com.zalvato.threeendapp.ui

import com.zalvato.threeendapp.core.threeEndErrorText

internal class ArchiveFailureAction(
    private val activity: MyInfoActivity,
    private val error: Throwable
) : () -> Unit {
    override fun invoke() {
        activity.archiveBusy = false
        activity.updateArchiveSelectionTools()
        activity.show("删除所选失败：${threeEndErrorText(error)}")
    }
}
