/*
 * Provides pure helpers and constants for the feedback dialog: reply line text, status after a
 * sync, scroll targets and height limits, and the sort order for rows.
 */
@file:JvmName("ThreeEndFeedbackDialogKt")

package com.zalvato.threeendapp.ui.feedback

import com.zalvato.threeendapp.ui.Flame2DialogStyle

/** 键盘弹出时输入框的最少行数。 */
const val KEYBOARD_INPUT_MIN_LINES = 2

/**
 * The unread dot goes first. Auto replies show only the time, and all other replies get the
 * service prefix.
 */
fun feedbackReplyLine(kind: String, time: String, text: String, unread: Boolean): String =
    (if (unread) "● " else "") + (if (kind == "auto") time else "服务 $time") + "：" + text

/** 表示仍在等待发送的状态文本；同步后无待发送项时改为「已送达」。 */
val FEEDBACK_WAITING_STATUSES = setOf("待发送", "发送太快，稍后自动发送", "已保存，联网后自动发送")

/**
 * Only waiting texts become delivered. Rejection texts stay even when nothing is pending.
 */
fun feedbackStatusAfterSync(current: String, pendingCount: Int): String =
    if (pendingCount == 0 && current in FEEDBACK_WAITING_STATUSES) "已送达" else current

/**
 * For example, inbox bottom 300 and viewport 500 give 0, not -200.
 */
fun feedbackLatestScrollY(inboxBottom: Int, viewport: Int): Int = maxOf(0, inboxBottom - viewport)

const val PHONE_INPUT_LINES = 3

/** 输入框最大行数。 */
const val INPUT_MAX_LINES = 4
const val PHONE_BUTTON_DP = 40f

fun watchFeedbackScrollMaxHeightPx(screenHeightPx: Int, density: Float): Int =
    maxOf(
        (96 * density).toInt(),
        screenHeightPx - (Flame2DialogStyle.watchDialogChromeDp(true) * density).toInt()
    )

// 手机版型中消息区以外的固定高度（dp）。
const val FEEDBACK_FIXED_CHROME_DP = 480

/**
 * The floor is 96 dp. For example, at density 2 a 1200 px screen gives 240, and a 1000 px screen
 * gives 192.
 */
fun feedbackScrollMaxHeightPx(screenHeightPx: Int, density: Float): Int =
    maxOf((96 * density).toInt(), screenHeightPx - (FEEDBACK_FIXED_CHROME_DP * density).toInt())

fun feedbackMineSortKey(createdAtMs: Long): Long = createdAtMs

fun feedbackReplySortKey(replyAtMs: Long, linkedMessageAtMs: Long?): Long {
    // Rounds up to the last millisecond of its second (12345 becomes 12999) so the reply sorts
    // after messages from that second. The key is never below the linked message time.
    val end = if (replyAtMs > 0) (replyAtMs / 1000L) * 1000L + 999L else 0L
    return maxOf(end, linkedMessageAtMs ?: 0L)
}

/** 排序键 → 自己的消息优先 → seq。 */
val FEEDBACK_ROW_ORDER: Comparator<ThreeEndFeedbackDialog.Row> =
    compareBy({ it.sortKey }, { if (it.mine) 0 else 1 }, ThreeEndFeedbackDialog.Row::seq)
