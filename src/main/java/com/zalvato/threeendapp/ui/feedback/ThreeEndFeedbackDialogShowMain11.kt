/*
 * Runs once the dialog is shown. It registers the feedback hook listener, renders the inbox and
 * submit state, and schedules the live poll. For non-watch layouts it also sizes the negative
 * button, adapts the input and scroll position to keyboard visibility, and hides the keyboard on
 * outside taps. It marks the user's feedback seen last. Shared Ref boxes tie these steps to the
 * other listeners built from the same values.
 */
package com.zalvato.threeendapp.ui.feedback

import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.zalvato.threeendapp.core.ThreeEndFeedback
import com.zalvato.threeendapp.ui.Flame2DialogStyle
import kotlin.jvm.internal.Ref

internal class ThreeEndFeedbackDialogShowMain11(
    private val listener: Runnable,
    private val scrollArea: CappedScrollView,
    private val handler: Handler,
    private val livePoll: ShowMainLivePoll,
    private val watch: Boolean,
    private val dialog: AlertDialog,
    private val input: EditText,
    private val context: Context,
    private val userId: String,
    private val shownReplies: Ref.IntRef,
    private val highlight: Set<Long>,
    private val lastRows: Ref.ObjectRef<List<ThreeEndFeedbackDialog.Row>>,
    private val inbox: LinearLayout,
    private val secondary: Int,
    private val textColor: Int,
    private val sending: Ref.BooleanRef,
    private val selected: Ref.ObjectRef<ThreeEndFeedback.Satisfaction?>,
    private val submit: Button,
    private val orange: Int,
    private val counter: TextView,
    private val note: TextView,
) : (AlertDialog) -> Unit {
    override fun invoke(shownDialog: AlertDialog) {
        ThreeEndFeedback.Hooks.addListener(listener)
        // Focus goes to the scroll area rather than the input.
        scrollArea.requestFocus()
        with(ThreeEndFeedbackDialog) {
            // isInitialRender = true marks this first render apart from later refreshes.
            context.showMainRefreshInbox(userId, shownReplies, highlight, lastRows, inbox, scrollArea, secondary, textColor, isInitialRender = true)
            context.showMainRefreshSubmit(userId, sending, selected, input, submit, orange, counter, note)
        }
        // The live poll first runs 2500 ms after showing.
        handler.postDelayed(livePoll, 2500)
        if (!watch) {
            with(ThreeEndFeedbackDialog) {
                // -2 is AlertDialog.BUTTON_NEGATIVE. If the dialog has no such button, getButton
                // returns null and the sizing is skipped.
                dialog.getButton(-2)?.let { button ->
                    button.minHeight = context.showMainDp(40f)
                    button.minimumHeight = context.showMainDp(40f)
                }
                // The keyboard callback writes this local and the outside-tap predicate reads it,
                // so both lambdas share one value.
                var keyboardShown = false
                Flame2DialogStyle.collapseChromeWhileKeyboardShown(dialog) { visible ->
                    keyboardShown = visible
                    // With the keyboard visible the input spans 2–3 lines, otherwise 3–4.
                    input.minLines = if (visible) 2 else 3
                    input.maxLines = if (visible) 3 else 4
                    // Posting defers the scroll until after layout with the new line counts. The
                    // target comes from the inbox bottom (top + height) and the scroll area
                    // height.
                    scrollArea.post {
                        scrollArea.scrollTo(
                            0,
                            feedbackLatestScrollY(inbox.top + inbox.height, scrollArea.height)
                        )
                    }
                }
                // 点击非输入框任意处收起键盘，不关闭弹窗；输入框自身的触摸不触发隐藏，保留编辑。
                dialog.hideKeyboardOnOutsideTap(input, { keyboardShown }) {
                    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                        ?.hideSoftInputFromWindow(input.windowToken, 0)
                    // Focus moves off the input once the keyboard is hidden.
                    scrollArea.requestFocus()
                }
            }
        }
        with(ThreeEndFeedbackDialog) {
            // Runs after the initial render.
            context.markSeen(userId)
        }
    }
}
