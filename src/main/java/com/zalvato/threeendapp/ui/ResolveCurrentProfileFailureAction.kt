/*
 * Shows a notice when resolving the current profile fails, appending the error's display text from
 * threeEndErrorText to a fixed prefix.
 */
package com.zalvato.threeendapp.ui

import com.zalvato.threeendapp.core.threeEndErrorText

internal class ResolveCurrentProfileFailureAction(
    private val activity: MyInfoActivity,
    private val error: Throwable,
) : Function0<Unit> {
    override fun invoke() {
        activity.show("\u4E92\u63A8\u672A\u5B8C\u6210\uFF1A${error.threeEndErrorText()}")
    }
}
