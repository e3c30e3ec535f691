/*
 * Builds and runs a feedback dialog in code. It first requires a stored login session, then shows
 * an inbox of the user's own messages and the replies to them, an optional satisfaction choice, a
 * free-text field and a submit button, with a separate layout for watch screens. Local closures
 * inside showMain share mutable state: the sending flag, the current choice, the highlighted reply
 * ids and the last rendered rows. They redraw the inbox and the submit button whenever stored
 * feedback changes. Submitting enqueues through ThreeEndFeedback.update and then flushes through
 * the optional kick hook, while a repeating poll and a change listener keep the dialog in sync
 * until it is dismissed.
 */
package com.zalvato.threeendapp.ui.feedback

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.zalvato.threeendapp.R
import com.zalvato.threeendapp.core.ThreeEndFeedback
import com.zalvato.threeendapp.core.ThreeEndSessionStore
import com.zalvato.threeendapp.ui.Flame2DialogStyle
import com.zalvato.threeendapp.ui.flame2.WatchActivity
import com.zalvato.threeendapp.ui.watchface.WatchIme

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

import kotlin.jvm.internal.Ref

import org.json.JSONObject

/**
 * Holds no per-dialog state. Each showMain call creates its own locals, which its closures
 * capture.
 */
object ThreeEndFeedbackDialog {
    /**
     * Delay between kick calls while the dialog is showing. The first poll also waits this long
     * after the dialog appears.
     */
    const val LIVE_POLL_MS = 2500L
    /**
     * Text colour for unread or highlighted replies.
     */
    private val RED = Color.rgb(255, 68, 62)
    /**
     * Stroke and text colour of the submit button when it is disabled.
     */
    private val GRAY = Color.rgb(111, 126, 145)
    /**
     * Has no year field. Values are formatted in the system default zone by buildRows.
     */
    private val TIME_FORMAT = DateTimeFormatter.ofPattern("MM-dd HH:mm")

    @JvmStatic
    fun show(activity: Activity, focusLatest: Boolean) {
        val context = activity.applicationContext
        val session = ThreeEndSessionStore(context).load() ?: run {
            Flame2DialogStyle.show(
                Flame2DialogStyle.builder(activity)
                    .setTitle("服务").setMessage("请先登录后再留言。")
                    .setPositiveButton("知道了", null).create(),
            )
            return
        }
        // The main dialog is keyed to the session's userId, and all stored feedback reads and
        // writes use that id.
        showMain(activity, session.userId, focusLatest)
    }

    private fun showMain(activity: Activity, userId: String, focusLatest: Boolean) {
        // Views and the dialog are built on the activity itself, because a dialog window needs an
        // activity context rather than the application context.
        val context = activity
        // Every hook callback is posted onto the main thread through this handler before it
        // touches any view.
        val main = Handler(Looper.getMainLooper())
        val textColor = context.getColor(R.color.flame2_dialog_text)
        val secondaryColor = context.getColor(R.color.flame2_dialog_text_secondary)
        val orangeColor = context.getColor(R.color.flame2_dialog_orange)
        // Chooses between two layouts: everything in one scroll area on a watch, or a scrolling
        // inbox above a fixed form on other devices.
        val watch = WatchActivity.shouldUse(context)
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(
                if (watch) dp(context, 10f) else dp(context, 18f),
                if (watch) dp(context, 2f) else dp(context, 4f),
                if (watch) dp(context, 10f) else dp(context, 18f),
                if (watch) dp(context, 2f) else dp(context, 4f),
            )
        }
        val metrics = context.resources.displayMetrics
        // The inbox cap comes from the screen height and density, and CappedScrollView enforces
        // it.
        val inboxMaxHeight = if (watch) {
            watchFeedbackScrollMaxHeightPx(metrics.heightPixels, metrics.density)
        } else {
            feedbackScrollMaxHeightPx(metrics.heightPixels, metrics.density)
        }
        val inboxScroll = CappedScrollView(context, inboxMaxHeight).apply {
            isFillViewport = false
            // These two settings let the scroll container take focus ahead of its children, so
            // opening the dialog does not hand focus to the text field.
            isFocusableInTouchMode = true
            descendantFocusability = ViewGroup.FOCUS_BEFORE_DESCENDANTS
        }
        val scrollContent = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        inboxScroll.addView(scrollContent)
        if (watch) {
            // On a watch the scroll area wraps its content up to the cap.
            content.addView(inboxScroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        } else {
            // On other devices a zero height with weight 1 makes the inbox fill the space left
            // above the form, which stays below it.
            content.addView(inboxScroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        val formControls = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        if (!watch) {
            content.addView(formControls, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        // 手表：表单与来信放在同一滚动区里
        val fields = if (watch) scrollContent else formControls

        scrollContent.addView(label(context, secondaryColor, watch, "来信"))

        val inbox = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        scrollContent.addView(inbox)

        fields.addView(label(context, secondaryColor, watch, "满意度（选填）"))
        val choiceRow = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        // Null means no satisfaction choice. The choice buttons toggle it, and a successful submit
        // resets it.
        var selected: ThreeEndFeedback.Satisfaction? = null
        // One button is created per enum value, in declaration order. The tag carries the enum
        // value for the click handler.
        val choiceButtons = ThreeEndFeedback.Satisfaction.values().map { choice ->
            Button(context).apply {
                text = choice.label
                isAllCaps = false
                textSize = if (watch) 12f else 14f
                minHeight = dp(context, if (watch) 34f else 40f)
                minimumHeight = dp(context, if (watch) 34f else 40f)
                setBackgroundResource(R.drawable.flame2_dialog_choice)
                if (!watch) setPadding(paddingLeft, 0, paddingRight, 0)
                setTextColor(textColor)
                tag = choice
            }
        }
        choiceButtons.forEachIndexed { index, button ->
            val params = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            // All buttons get equal weight. Every button after the first gets an 8dp gap on its
            // left.
            if (index > 0) params.leftMargin = dp(context, 8f)
            choiceRow.addView(button, params)
        }
        fields.addView(choiceRow)

        fields.addView(label(context, secondaryColor, watch, "一句话（选填）"))
        val input = EditText(context).apply {
            val hintText = "想说的话，最多 100 字"
            hint = hintText
            // Caps the typed text at 100 characters. The counter below shows the code-point count
            // against the same 100.
            filters = arrayOf(InputFilter.LengthFilter(100))
            minLines = 3
            maxLines = 4
            textSize = 15f
            // Watch sizes overwrite the defaults set just above.
            if (watch) {
                minLines = 1
                maxLines = 3
                textSize = 13f
            }
            isVerticalScrollBarEnabled = true
            setTextColor(textColor)
            setHintTextColor(secondaryColor)
            // When the text overflows its lines, this stops the parent scroll view from stealing
            // the drag. It returns false so the EditText still handles the touch.
            setOnTouchListener { view, _ ->
                if (view.canScrollVertically(1) || view.canScrollVertically(-1)) {
                    view.parent?.requestDisallowInterceptTouchEvent(true)
                }
                false
            }
        }
        fields.addView(input)
        val counter = TextView(context).apply {
            gravity = Gravity.END
            setTextColor(secondaryColor)
            textSize = 12f
        }
        // On a watch the counter sits right under the input. On other devices it goes into the
        // action row instead.
        if (watch) scrollContent.addView(counter)

        if (watch) {
            // On a watch the form controls are placed after the input inside the scroll content,
            // so the whole form scrolls together.
            scrollContent.addView(formControls)
        }
        val note = TextView(context).apply {
            setTextColor(secondaryColor)
            textSize = 12f
            setPadding(0, dp(context, 4f), 0, dp(context, 4f))
        }
        if (watch) {
            formControls.addView(note)
        } else {
            val actionRow = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            // The note takes the remaining width and the counter stays at the end.
            actionRow.addView(note, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            actionRow.addView(counter)
            formControls.addView(actionRow)
        }
        val submit = Button(context).apply {
            val submitText = "提交"
            text = submitText
            isAllCaps = false
            textSize = if (watch) 13f else 15f
            minHeight = dp(context, if (watch) 36f else 40f)
            minimumHeight = dp(context, if (watch) 36f else 40f)
            if (!watch) setPadding(paddingLeft, 0, paddingRight, 0)
        }
        formControls.addView(
            submit,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(context, 6f)
            },
        )
        val status = TextView(context).apply {
            setTextColor(secondaryColor)
            textSize = 13f
            setPadding(0, dp(context, 6f), 0, 0)
        }
        formControls.addView(status)

        if (watch) {
            // On a watch, Done hides the keyboard and drops focus. After layout it asks for the
            // submit button and status line to be scrolled into view.
            WatchIme.prepare(input, true)
            input.setOnEditorActionListener { textView, actionId, _ ->
                if (actionId != EditorInfo.IME_ACTION_DONE) return@setOnEditorActionListener false
                (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                    ?.hideSoftInputFromWindow(textView.windowToken, 0)
                textView.clearFocus()
                // Posting delays this until layout, when the width and height are measured and not
                // zero.
                submit.post {
                    // The height includes the status line so the line below the button is also
                    // brought on screen.
                    submit.requestRectangleOnScreen(
                        Rect(0, 0, submit.width, submit.height + status.height),
                        false,
                    )
                }
                true
            }
        }

        // True from a successful enqueue until the flush callback runs. It blocks a second submit
        // and keeps the status text from being overwritten.
        var sending = false
        // Reply ids drawn as unread even after they are marked seen. The set is cleared on the
        // first user interaction.
        val highlightedReplyIds = mutableSetOf<Long>()
        // -1 means nothing has been drawn yet, so the first render never counts as new replies
        // arriving.
        var renderedReplyCount = -1
        // The last drawn rows, compared so an unchanged state skips rebuilding the views.
        var lastRows: List<Row>? = null
        // The button is enabled only when not sending, today's remaining quota is above 0, and
        // canSubmit accepts the choice and text. It is filled orange while sending, outlined
        // orange when enabled and outlined gray otherwise.
        fun refreshSubmit() {
            val now = System.currentTimeMillis()
            val remaining = ThreeEndFeedback.remainingToday(ThreeEndFeedback.read(context, userId), userId, now)
            val enabled = !sending && remaining > 0 && ThreeEndFeedback.canSubmit(selected, input.text.toString())
            submit.isEnabled = enabled
            submit.background = buttonBackground(
                if (sending || enabled) orangeColor else GRAY,
                dp(context, 13f),
                sending,
            )
            submit.setTextColor(if (sending) Color.rgb(8, 16, 29) else if (enabled) orangeColor else GRAY)
            // Counts code points, so an emoji made of a surrogate pair counts as 1.
            counter.text = "${ThreeEndFeedback.codePointLength(input.text.toString())}/100"
            note.text = "将附带设备信息以便排查问题。"
        }
        fun refreshInbox(scrollToLatest: Boolean) {
            val state = ThreeEndFeedback.read(context, userId)
            // && binds tighter than ||. For example, 3 replies drawn and 4 now stored forces a
            // scroll to the bottom; on the first render (-1) only scrollToLatest can force it.
            val forceBottom = scrollToLatest || renderedReplyCount >= 0 && state.replies.size > renderedReplyCount
            renderedReplyCount = state.replies.size
            // 未读回复保持高亮，直到用户开始操作
            highlightedReplyIds.addAll(state.unreadReplies.map { it.id })
            // Highlighted ids make buildRows mark those replies unread, whatever seenReplyIds
            // says.
            val rows = buildRows(state, highlightedReplyIds)
            // Row is a data class, so the lists compare by content.
            if (rows == lastRows && !forceBottom) return
            lastRows = rows
            inbox.removeAllViews()
            // When there are no rows, the placeholder is the only child because the loop below
            // adds nothing.
            if (rows.isEmpty()) {
                val empty = "暂无来信"
                inbox.addView(
                    TextView(context).apply {
                        text = empty
                        setTextColor(secondaryColor)
                        textSize = 14f
                    },
                )
            }
            rows.forEach { row ->
                inbox.addView(
                    TextView(context).apply {
                        text = row.text
                        textSize = 14f
                        setLineSpacing(0f, 1.1f)
                        setPadding(0, dp(context, 4f), 0, dp(context, 4f))
                        // Unread replies are red and bold, the user's own rows use the secondary
                        // colour, and other replies use the normal text colour.
                        setTextColor(if (row.unread) RED else if (row.mine) secondaryColor else textColor)
                        if (row.unread) setTypeface(typeface, Typeface.BOLD)
                    },
                )
            }
            if (forceBottom) {
                // Posted so the scroll runs after layout, when the inbox bottom and the viewport
                // height are final.
                inboxScroll.post {
                    val target = feedbackLatestScrollY(
                        inbox.top + inbox.height,
                        inboxScroll.height,
                    )
                    inboxScroll.scrollTo(0, target)
                }
            }
        }
        // Does nothing when no reply is highlighted. Otherwise it clears the set and nulls
        // lastRows, so the refresh below always redraws.
        fun clearHighlight() {
            if (highlightedReplyIds.isEmpty()) return
            highlightedReplyIds.clear()
            lastRows = null
            refreshInbox(false)
        }
        // Gaining focus counts as an interaction and drops the highlight.
        input.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) clearHighlight()
        }
        // 按下输入框时也清除高亮
        input.setOnTouchListener { view, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                clearHighlight()
            }
            if (view.canScrollVertically(1) || view.canScrollVertically(-1)) {
                view.parent?.requestDisallowInterceptTouchEvent(true)
            }
            false
        }
        // Clicking the selected choice again deselects it. Every button is restyled so at most one
        // shows as active.
        choiceButtons.forEach { button ->
            button.setOnClickListener {
                clearHighlight()
                val choice = button.tag as ThreeEndFeedback.Satisfaction
                selected = if (selected == choice) null else choice
                choiceButtons.forEach { candidate ->
                    val active = candidate.tag == selected
                    candidate.setTextColor(if (active) orangeColor else textColor)
                    candidate.background = if (active) {
                        buttonBackground(orangeColor, dp(context, 10f), false)
                    } else {
                        context.getDrawable(R.drawable.flame2_dialog_choice)
                    }
                }
                refreshSubmit()
            }
        }
        // Each edit recomputes the enabled state and the counter.
        input.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    refreshSubmit()
                }
            },
        )

        // The close button has a null listener, so it only dismisses the dialog, which triggers
        // the dismiss cleanup.
        val dialog = Flame2DialogStyle.builder(context)
            .setTitle("服务")
            .setView(content)
            .setNegativeButton("关闭", null)
            .create()
        // The keyboard starts hidden, and the window resizes when the keyboard appears.
        dialog.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
        )
        // Only acts on a watch. It is called from the outside-tap hook, which is itself installed
        // only on a watch.
        fun hideKeyboard() {
            if (!watch) return
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(input.windowToken, 0)
            input.clearFocus()
        }
        // 对话框打开期间定时同步
        val livePoll = object : Runnable {
            override fun run() {
                if (!dialog.isShowing) return
                ThreeEndFeedback.Hooks.kick?.invoke(context) { }
                main.postDelayed(this, LIVE_POLL_MS)
            }
        }
        // Registered as a hook listener while the dialog shows. It hops to the main thread and
        // ignores calls after dismissal.
        val onFeedbackChanged = Runnable {
            main.post {
                if (!dialog.isShowing) return@post
                refreshInbox(false)
                refreshSubmit()
                // While sending, the "待发送" status stays until afterFlush replaces it.
                if (!sending) {
                    status.text = feedbackStatusAfterSync(
                        status.text.toString(),
                        ThreeEndFeedback.read(context, userId).pending.size,
                    )
                }
                // Marks replies seen while the dialog is open. The highlight set still keeps them
                // drawn red.
                if (ThreeEndFeedback.read(context, userId).unreadReplies.isNotEmpty()) markSeen(context, userId)
            }
        }
        submit.setOnClickListener {
            // Guards against a second tap while a flush is in flight.
            if (sending) return@setOnClickListener
            clearHighlight()
            val now = System.currentTimeMillis()
            // The diagnostics use the last-contact time from stored state and the same timestamp
            // as the enqueue.
            val attachments = deviceAttachments(
                context,
                ThreeEndFeedback.read(context, userId).lastContactAtMs,
                now,
            )
            // The selection is copied into a Ref at click time. The update result decides which
            // branch below runs.
            val result = ThreeEndFeedback.update(
                context,
                userId,
                ShowMainResultLambda(userId, Ref.ObjectRef<ThreeEndFeedback.Satisfaction?>().apply { element = selected }, input, attachments, now),
            )
            // Nothing was queued, so the form is left as it is and only the button state is
            // recomputed.
            if (result == ThreeEndFeedback.EnqueueResult.Empty) {
                refreshSubmit()
                return@setOnClickListener
            }
            // The form is kept so the user's text is not lost.
            if (result == ThreeEndFeedback.EnqueueResult.LimitReached) {
                status.text = "今天已达 200 条上限，明天再来。"
                refreshSubmit()
                return@setOnClickListener
            }
            val accepted = result is ThreeEndFeedback.EnqueueResult.Queued
            // From here on the form is reset, and the inbox is redrawn scrolled to the bottom so
            // the new outgoing row is visible.
            sending = true
            status.text = "待发送"
            refreshSubmit()
            input.setText("")
            selected = null
            choiceButtons.forEach {
                it.setTextColor(textColor)
                it.background = context.getDrawable(R.drawable.flame2_dialog_choice)
            }
            refreshInbox(true)
            // Always clears sending, even after dismissal, but only touches views while the dialog
            // is showing. The status text is derived from the pending count.
            val afterFlush: (ThreeEndFeedback.FlushReport) -> Unit = {
                main.post {
                    sending = false
                    if (dialog.isShowing) {
                        refreshInbox(false)
                        refreshSubmit()
                        status.text = feedbackStatusAfterSync(
                            status.text.toString(),
                            ThreeEndFeedback.read(context, userId).pending.size,
                        )
                    }
                }
            }
            val kick = ThreeEndFeedback.Hooks.kick
            // Without a kick hook the flush is reported as offline straight away, so sending is
            // released and the message stays pending.
            if (kick == null) {
                afterFlush(
                    ThreeEndFeedback.FlushReport(offline = true),
                )
            } else {
                kick.invoke(context, afterFlush)
            }
        }
        // Undoes everything started in the show callback and marks replies seen one last time.
        dialog.setOnDismissListener {
            main.removeCallbacks(livePoll)
            ThreeEndFeedback.Hooks.removeListener(onFeedbackChanged)
            markSeen(context, userId)
        }
        // Runs once the dialog is shown: it registers the listener, renders scrolled to the latest
        // row, schedules the first poll and, on a watch, installs the outside-tap hook.
        Flame2DialogStyle.show(dialog) {
            ThreeEndFeedback.Hooks.addListener(onFeedbackChanged)
            refreshInbox(true)
            refreshSubmit()
            main.postDelayed(livePoll, LIVE_POLL_MS)
            if (watch) {
                hideKeyboardOnOutsideTap(dialog, input, { input.hasFocus() }, { hideKeyboard() })
            }
        }
    }

    /**
     * Rounds to the nearest pixel. For example, 10dp at density 2.75 gives 27.5 + 0.5 = 28.
     */
    private fun dp(context: Context, value: Float): Int =
        (value * context.resources.displayMetrics.density + 0.5f).toInt()

    /**
     * A section heading with smaller text and a larger top padding on a watch.
     */
    private fun label(context: Context, secondaryColor: Int, watch: Boolean, text: String): TextView =
        TextView(context).apply {
            setText(text)
            setTextColor(secondaryColor)
            if (watch) textSize = 11f else textSize = 13f
            setPadding(0, dp(context, if (watch) 6f else 4f), 0, dp(context, 2f))
        }

    // 点输入框外收起键盘
    private fun hideKeyboardOnOutsideTap(
        dialog: AlertDialog,
        input: View,
        keyboardShown: () -> Boolean,
        hide: () -> Unit,
    ) {
        // Silently does nothing when the dialog has no window or no callback yet.
        val window = dialog.window ?: return
        val original = window.callback ?: return
        // Compares screen coordinates from rawX and rawY against the view's on-screen box. The
        // right and bottom edges are exclusive.
        fun hit(view: View, event: MotionEvent): Boolean {
            val at = IntArray(2)
            view.getLocationOnScreen(at)
            return event.rawX >= at[0] && event.rawX < at[0] + view.width &&
                event.rawY >= at[1] && event.rawY < at[1] + view.height
        }
        // Delegation forwards every other Window.Callback method to the original.
        window.callback = object : Window.Callback by original {
            override fun dispatchTouchEvent(event: MotionEvent): Boolean {
                // Acts only on the first touch of a gesture, outside the input, while the input
                // has focus. The event is still dispatched, so the tap also reaches its target.
                if (event.actionMasked == MotionEvent.ACTION_DOWN && keyboardShown() && !hit(input, event)) {
                    hide()
                }
                return original.dispatchTouchEvent(event)
            }
        }
    }

    /**
     * Notifies listeners and calls the markRead hook only when update reports that something
     * changed.
     */
    private fun markSeen(context: Context, userId: String) {
        val changed = ThreeEndFeedback.update(context, userId, ThreeEndFeedbackDialogMarkSeenChanged)
        if (changed) {
            ThreeEndFeedback.Hooks.notifyChanged()
            ThreeEndFeedback.Hooks.markRead?.invoke(context)
        }
    }

    /**
     * A data class, so refreshInbox can compare whole row lists by value. sortKey and seq feed
     * FEEDBACK_ROW_ORDER.
     */
    data class Row(
        val text: String,
        val unread: Boolean,
        val mine: Boolean,
        val sortKey: Long,
        val seq: Long = 0L,
    )

    /**
     * Merges outbox items and replies into one list ordered by FEEDBACK_ROW_ORDER. The default
     * empty highlight means unread follows only seenReplyIds.
     */
    internal fun buildRows(
        state: ThreeEndFeedback.State,
        highlight: Set<Long> = emptySet(),
    ): List<Row> {
        val zone = ZoneId.systemDefault()
        val mine = state.outbox.map { item ->
            val time = Instant.ofEpochMilli(item.createdAtMs).atZone(zone).format(TIME_FORMAT)
            // The status suffix depends on send state. A rejection gets its own text when the
            // reason is the daily limit.
            val status = when (item.state) {
                ThreeEndFeedback.SendState.PENDING -> "待发送"
                ThreeEndFeedback.SendState.SENT -> "已送达"
                ThreeEndFeedback.SendState.REJECTED ->
                    if (item.rejectReason == "feedback_daily_limit") "超出当日上限，未发送" else "未被接收"
            }
            // Joins the choice label and the non-blank text with a full-width bar. Either can be
            // missing, which leaves an empty body when both are absent.
            val body = listOfNotNull(item.satisfaction?.label, item.text.takeIf { it.isNotBlank() }).joinToString("｜")
            // seq is the server id, or 0 before one is assigned.
            Row("我 $time：$body（$status）", unread = false, mine = true, sortKey = feedbackMineSortKey(item.createdAtMs), seq = item.serverId ?: 0L)
        }
        val replies = state.replies.map { reply ->
            val at = runCatching { ZonedDateTime.parse(reply.createdAt).toInstant().toEpochMilli() }.getOrDefault(0L)
            val time = if (at > 0) Instant.ofEpochMilli(at).atZone(zone).format(TIME_FORMAT) else ""
            // A reply is unread if it was never seen or is still highlighted.
            val unread = reply.id !in state.seenReplyIds || reply.id in highlight
            // Links the reply to the outbox item whose serverId equals its messageId. That item's
            // creation time feeds the sort key, or null when there is no match.
            val sent = state.outbox.firstOrNull { it.serverId == reply.messageId }
            Row(feedbackReplyLine(reply.kind, time, reply.text, unread), unread = unread, mine = false, sortKey = feedbackReplySortKey(at, sent?.createdAtMs), seq = reply.id)
        }
        return (mine + replies).sortedWith(FEEDBACK_ROW_ORDER)
    }

    /**
     * Builds the diagnostics JSON attached to a submitted message. lastContactAt is an ISO
     * instant, and both it and powerSaveMode become JSON null when unavailable.
     */
    internal fun deviceAttachments(context: Context, lastContactAtMs: Long?, nowMs: Long): JSONObject {
        val zone = ZoneId.systemDefault()
        val power = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        return JSONObject()
            .put("appVersion", "0.1.96-controlled (100)")
            .put("deviceModel", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
            .put("androidVersion", Build.VERSION.RELEASE)
            .put("localTime", ZonedDateTime.ofInstant(Instant.ofEpochMilli(nowMs), zone).toOffsetDateTime().toString())
            .put("timeZone", zone.id)
            .put("lastContactAt", lastContactAtMs?.let { Instant.ofEpochMilli(it).toString() } ?: JSONObject.NULL)
            .put("powerSaveMode", power?.isPowerSaveMode ?: JSONObject.NULL)
    }

    /**
     * Uses a 2px stroke in the given colour. It is filled with that colour when filled is true and
     * with a dark blue otherwise.
     */
    private fun buttonBackground(
        color: Int,
        cornerRadius: Int,
        filled: Boolean,
    ): GradientDrawable = GradientDrawable().apply {
            this.cornerRadius = cornerRadius.toFloat()
            setStroke(2, color)
            setColor(if (filled) color else Color.rgb(14, 32, 55))
        }
}
