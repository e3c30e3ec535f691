/*
 * Turns a flush report into a status message and, if the dialog is still open, redraws the inbox
 * and the submit area and marks replies as seen. All of this work is posted to the handler, so the
 * views are only touched on that handler's thread. The sending flag is cleared before the refresh,
 * so refreshSubmit sees that the send has finished.
 */
package com.zalvato.threeendapp.ui.feedback

import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.zalvato.threeendapp.core.ThreeEndFeedback.FlushReport
import com.zalvato.threeendapp.core.ThreeEndFeedback.Satisfaction

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Ref

/** showMain 的 finish 回调：在主线程复位 sending、更新状态文本，对话框仍显示时刷新收件箱与提交区并标记已读。 */
internal class ShowMainFinishLambda(
    private val handler: Handler,
    private val sending: Ref.BooleanRef,
    private val status: TextView,
    private val dialog: AlertDialog,
    private val context: Context,
    private val userId: String,
    private val shownReplies: Ref.IntRef,
    private val highlight: Set<Long>,
    private val lastRows: Ref.ObjectRef<List<ThreeEndFeedbackDialog.Row>>,
    private val inbox: LinearLayout,
    private val scrollArea: CappedScrollView,
    private val secondary: Int,
    private val textColor: Int,
    private val selected: Ref.ObjectRef<Satisfaction?>,
    private val input: EditText,
    private val submit: Button,
    private val orange: Int,
    private val counter: TextView,
    private val note: TextView
) : Function1<FlushReport, Unit> {
    /**
     * The report can arrive on any thread, so posting it moves the view updates onto the handler's
     * looper.
     */
    override fun invoke(r: FlushReport) { handler.post {
        // This must run before refreshSubmit at the end, which receives this same flag.
        sending.element = false
        // Branch order sets priority: rate limiting comes first, then the daily-limit rejection,
        // then other rejections, then offline. For example, a report that is both offline and
        // rejected shows the rejection text.
        status.text = when {
            r.rateLimited -> "发送太快，稍后自动发送"
            r.rejected.contains("feedback_daily_limit") -> "今天已达 200 条上限，未发送。"
            r.rejected.isNotEmpty() -> "服务端未接收，请修改后再试。"
            r.offline -> "已保存，联网后自动发送"
            else -> "已送达"
        }
        // The flush can finish after the dialog is dismissed, so the refresh is skipped then.
        if (dialog.isShowing) {
            ThreeEndFeedbackDialog.refreshInbox(context, userId, shownReplies, highlight, lastRows, inbox, scrollArea, secondary, textColor, true)
            ThreeEndFeedbackDialog.refreshSubmit(context, userId, sending, selected, input, submit, orange, counter, note)
            ThreeEndFeedbackDialog.markSeen(context, userId)
        }
    } }
}
