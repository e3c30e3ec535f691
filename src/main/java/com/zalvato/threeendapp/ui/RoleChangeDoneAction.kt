/*
 * After a role change succeeds, clears the busy flag and reloads the profile directory with a
 * success notice.
 */
package com.zalvato.threeendapp.ui

internal class RoleChangeDoneAction(
    private val activity: MyInfoActivity,
) : Function0<Unit> {
    override fun invoke() {
        activity.roleChangeBusy = false
        activity.loadProfileDirectory("\u4FE1\u606F\u76EE\u5F55\u89D2\u8272\u5DF2\u66F4\u65B0\u3002")
    }
}
