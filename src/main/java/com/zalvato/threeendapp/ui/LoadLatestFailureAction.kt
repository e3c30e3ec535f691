/*
 * Handles a failed load of the latest info in one of three ways: a 401 drops the matching session
 * and rebuilds the form, account_disabled revokes it and locks the form, and any other error shows
 * a notice.
 */
package com.zalvato.threeendapp.ui

import com.zalvato.threeendapp.core.ThreeEndApiException
import com.zalvato.threeendapp.core.ThreeEndSession
import com.zalvato.threeendapp.core.isExpired
import com.zalvato.threeendapp.core.threeEndErrorText

internal class LoadLatestFailureAction(
    private val error: Throwable,
    private val activity: MyInfoActivity,
    private val session: ThreeEndSession
) : () -> Unit {
    override fun invoke() {
        when {
            // The 401 check comes first, so a 401 whose message is account_disabled is handled as
            // a lost session.
            error is ThreeEndApiException && error.statusCode == 401 -> {
                activity.sessions.clearSessionIfMatches(session)
                val current = activity.sessions.load()
                // The rebuilt form stays usable only if a stored session is left after clearing
                // and it has not expired.
                activity.invalidateVisibleFormAndRebuild(current != null && !current.isExpired())
            }
            error.message == "account_disabled" -> {
                activity.sessions.revokeDisabledAccountIfMatches(session)
                activity.setFormEnabled(false)
                activity.show(threeEndErrorText(error))
            }
            else -> activity.show(
                if (error.message in setOf("my_info_schema_mismatch", "my_info_snapshot_unsupported"))
                {
                    // Only these two messages make the snapshot read-only; every other error still
                    // leaves the form open for input.
                    activity.setSnapshotReadOnly()
                    "客户端无法安全编辑服务器中的表单版本，已暂停提交，请升级客户端。"
                } else {
                    "暂时无法读取最近信息；仍可输入，提交前请确认内容。"
                }
            )
        }
    }
}
