/*
 * Shows a failed directory read with the error's display text, leaving every activity field
 * unchanged.
 */
package com.zalvato.threeendapp.ui

import com.zalvato.threeendapp.core.threeEndErrorText

internal class ProfileDirectoryErrorAction(
    private val activity: MyInfoActivity,
    private val error: Throwable
) : () -> Unit {
    override fun invoke() {
        activity.show("信息目录读取失败：${threeEndErrorText(error)}")
    }
}
