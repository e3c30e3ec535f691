/*
 * Used as a state transform: given the current State, it enqueues one message built from the
 * rating, input text and attachments, then returns the state to keep along with the enqueue
 * result.
 */
package com.zalvato.threeendapp.ui.feedback

import android.widget.EditText

import com.zalvato.threeendapp.core.ThreeEndFeedback
import com.zalvato.threeendapp.core.ThreeEndFeedback.EnqueueResult
import com.zalvato.threeendapp.core.ThreeEndFeedback.Satisfaction
import com.zalvato.threeendapp.core.ThreeEndFeedback.State

import kotlin.jvm.internal.Ref

import org.json.JSONObject

/**
 * showMain 的 result 回调：按发送瞬间的 input/selected/attachments 入队；
 * 入队成功时返回新状态，否则保留原状态。
 */
internal class ShowMainResultLambda(
    private val userId: String,
    private val selected: Ref.ObjectRef<Satisfaction?>,
    private val input: EditText,
    private val attachments: JSONObject,
    private val now: Long
) : (State) -> Pair<State, EnqueueResult> {
    /**
     * The rating and text are read when this is invoked, but the timestamp was fixed when the
     * object was built.
     */
    override fun invoke(state: State): Pair<State, EnqueueResult> {
        val r = ThreeEndFeedback.enqueue(
            state, userId,
            selected.element,
            input.text.toString(),
            attachments,
            now
        )
        // Only Queued carries a new state. Any other result returns the state it was given, so a
        // failed enqueue leaves the state unchanged.
        return if (r is EnqueueResult.Queued) r.state to r else state to r
    }
}
