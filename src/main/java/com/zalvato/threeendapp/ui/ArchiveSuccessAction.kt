/*
 * Runs after the selected rows are deleted: it clears the busy flag, refreshes the selection tools
 * and reloads the directory with a count of the deleted keys.
 */
package com.zalvato.threeendapp.ui

internal class ArchiveSuccessAction(
    private val activity: MyInfoActivity,
    private val rowKeys: List<String>
) : () -> Unit {
    override fun invoke() {
        activity.archiveBusy = false
        activity.updateArchiveSelectionTools()
        activity.loadProfileDirectory("已删除 ${rowKeys.size} 个普通用户。")
    }
}
