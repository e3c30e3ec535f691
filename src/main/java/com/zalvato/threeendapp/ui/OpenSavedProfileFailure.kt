/*
 * Shows a notice when reading the selected saved profile fails, appending the error's display text
 * from threeEndErrorText to a fixed prefix.
 */
package com.zalvato.threeendapp.ui

import com.zalvato.threeendapp.core.threeEndErrorText

internal class OpenSavedProfileFailure(
    private val activity: MyInfoActivity,
    private val error: Throwable,
) : Function0<Unit> {
    override fun invoke() {
        activity.show("\u6240\u9009\u4fe1\u606f\u8bfb\u53d6\u5931\u8d25\uff1a${error.threeEndErrorText()}")
    }
}
