/*
 * Any picker change voids the Ganzhi confirmation and resolved times, then refreshes which
 * time-source controls show.
 */
package com.zalvato.threeendapp.ui

internal class PickerChangedAction(
    private val activity: MyInfoActivity
) : () -> Unit {
    override fun invoke() {
        activity.invalidateGanzhiConfirmation()
        activity.clearResolvedTimes()
        activity.refreshTimeSourceVisibility()
    }
}
