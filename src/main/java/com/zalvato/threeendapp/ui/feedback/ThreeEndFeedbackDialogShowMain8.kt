/*
 * Recomputes the submit area after every edit of the input by calling showMainRefreshSubmit with
 * the captured state and views. Only afterTextChanged does work, so the refresh sees the finished
 * text.
 */
package com.zalvato.threeendapp.ui.feedback

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.zalvato.threeendapp.core.ThreeEndFeedback
import kotlin.jvm.internal.Ref

class ThreeEndFeedbackDialogShowMain8(
    private val context: Context,
    private val userId: String,
    private val sending: Ref.BooleanRef,
    private val selected: Ref.ObjectRef<ThreeEndFeedback.Satisfaction?>,
    private val input: EditText,
    private val submit: Button,
    private val orange: Int,
    private val counter: TextView,
    private val note: TextView,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        with(ThreeEndFeedbackDialog) {
            context.showMainRefreshSubmit(userId, sending, selected, input, submit, orange, counter, note)
        }
    }
}
