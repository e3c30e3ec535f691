/*
 * Runs after a failed save, first giving the form back to the user. A 401 drops the session that
 * made the request and rebuilds the form according to whether a valid session is still stored. Any
 * other failure keeps the input and picks a message by failure.message: the two conflict cases
 * clear the saved request id, canonical text and baselines, while every other error leaves them so
 * the next click retries with the same request id.
 */
package com.zalvato.threeendapp.ui

import com.zalvato.threeendapp.core.ThreeEndApiException
import com.zalvato.threeendapp.core.ThreeEndSession
import com.zalvato.threeendapp.core.isExpired
import com.zalvato.threeendapp.core.threeEndErrorText

internal class SaveFailureHandler(
    private val activity: MyInfoActivity,
    private val failure: Throwable,
    private val session: ThreeEndSession,
) : () -> Unit {
    override fun invoke() {
        // Reset before branching so every path leaves the form usable.
        activity.busy = false
        activity.setFormEnabled(true)
        if (failure is ThreeEndApiException && failure.statusCode == 401) {
            // Only the session used for this save is cleared, so a different session stored
            // meanwhile is kept.
            activity.sessions.clearSessionIfMatches(session)
            // An expired stored session counts as none when deciding how to rebuild.
            val current = activity.sessions.load()?.takeUnless(ThreeEndSession::isExpired)
            activity.invalidateVisibleFormAndRebuild(current != null)
        } else {
            // 非 401 时保留当前输入；资料冲突时清空请求编号与基线，其余错误沿用同一请求编号重试。
            when (failure.message) {
                "my_info_base_conflict" -> {
                    activity.saveRequestCanonical = ""
                    activity.saveRequestId = ""
                    activity.saveRequestBaselines = null
                    activity.show("服务器正在更新；当前输入已保留，请再次点击确认保存。")
                }

                "saved_profile_changed_while_editing",
                "saved_profile_base_conflict" -> {
                    activity.saveRequestCanonical = ""
                    activity.saveRequestId = ""
                    activity.saveRequestBaselines = null
                    activity.show(
                        "同一条信息已在其他设备改变；当前输入已保留，服务器资料未被覆盖。",
                    )
                }

                else -> activity.show(
                    "客户端未能确认用户资料的保存／提交结果；先前的干支时间核对成功不代表资料已保存。" +
                        "请再次点击重试，系统会沿用同一请求编号核对结果：${failure.threeEndErrorText()}",
                )
            }
        }
    }
}
