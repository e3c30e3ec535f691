/*
 * Handles the directory's joint-slot action. When no joint slot is free, it only shows a notice.
 * Otherwise it opens the slot dialog with this item's row key, the role version and the free slot
 * numbers.
 */
package com.zalvato.threeendapp.ui

import com.zalvato.threeendapp.core.ThreeEndProfileDirectoryContract

internal class ProfileDirectoryJointSlotAction(
    private val availableJointSlots: List<Int>,
    private val activity: MyInfoActivity,
    private val item: ThreeEndProfileDirectoryContract.Item,
    private val roleVersion: String,
) : Function0<Unit> {
    override fun invoke() {
        if (availableJointSlots.isEmpty()) {
            activity.show("\u8054\u54081\u3001\u8054\u54082\u5747\u5DF2\u5360\u7528\uFF0C\u8BF7\u5148\u53D6\u6D88\u67D0\u8054\u5408\u3002")
        } else {
            activity.showJointSlotDialog(
                item.rowKey, roleVersion, availableJointSlots,
            )
        }
    }
}
