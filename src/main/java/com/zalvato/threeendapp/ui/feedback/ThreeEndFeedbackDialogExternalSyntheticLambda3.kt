/*
 * Forwards focus changes to ThreeEndFeedbackDialog's handleFocusChange on the captured Context,
 * passing the captured highlight set, inbox views and colours with the view and its new focus
 * state.
 */
package com.zalvato.threeendapp.ui.feedback

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

internal class ThreeEndFeedbackDialogExternalSyntheticLambda3(
    private val highlight: Set<Long>,
    private val lastRows: Ref.ObjectRef<List<ThreeEndFeedbackDialog.Row>>,
    private val context: Context,
    private val userId: String,
    private val shownReplies: Ref.IntRef,
    private val inbox: LinearLayout,
    private val scrollArea: CappedScrollView,
    private val secondary: Int,
    private val textColor: Int,
) : View.OnFocusChangeListener {
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        with(ThreeEndFeedbackDialog) {
            context.handleFocusChange(highlight, lastRows, userId, shownReplies, inbox, scrollArea, secondary, textColor, view, hasFocus)
        }
    }
}
