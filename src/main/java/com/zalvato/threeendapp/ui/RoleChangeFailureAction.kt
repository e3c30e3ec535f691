/*
 * Finishes a failed role change by clearing the busy flag, then either reloads the directory or
 * reports the error.
 */
package com.zalvato.threeendapp.ui

import com.zalvato.threeendapp.core.ThreeEndApiException
import com.zalvato.threeendapp.core.threeEndErrorText

internal class RoleChangeFailureAction(
    private val activity: MyInfoActivity,
    private val error: Throwable,
) : Function0<Unit> {
    override fun invoke() {
        activity.roleChangeBusy = false
        // && binds tighter than ||, so a conflict is either a ThreeEndApiException with status 409
        // or any error whose message is profile_role_version_conflict. On a conflict the directory
        // is reloaded so the user chooses again.
        if (error is ThreeEndApiException && error.statusCode == 409 || error.message == "profile_role_version_conflict") activity.loadProfileDirectory(
            "\u76EE\u5F55\u7248\u672C\u5DF2\u66F4\u65B0\uFF0C\u8BF7\u91CD\u65B0\u9009\u62E9\u64CD\u4F5C\u3002",
        )
        else activity.show("\u4FE1\u606F\u76EE\u5F55\u89D2\u8272\u66F4\u65B0\u5931\u8D25\uFF1A${error.threeEndErrorText()}")
    }
}
