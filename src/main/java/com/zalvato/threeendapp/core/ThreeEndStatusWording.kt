/*
 * Maps application-state strings to the fixed labels below, and withReason adds the trimmed note
 * as a second line, only for rejected states.
 */
package com.zalvato.threeendapp.core

/** User-facing wording for application states. */
object ThreeEndStatusWording {
    const val NOT_APPLIED = "未申请开通"
    const val NOT_SUBMITTED = "未提交"
    const val INCOMPLETE = "数据不全请补充"
    const val OPENING = "开通中"
    const val OPENED = "已开通"

    fun label(state: String?): String? = when (state) {
        null, "none", "" -> NOT_SUBMITTED
        "submitted", "pending", "under_review" -> OPENING
        "approved" -> OPENED
        "rejected" -> INCOMPLETE
        "superseded" -> "已被新版本替代"
        else -> null
    }

    fun withReason(state: String?, note: String?): String {
        // Unknown states fall back to OPENING rather than null, so a string is always returned.
        val base = label(state) ?: OPENING
        val reason = note?.trim().orEmpty()
        return if (state == "rejected" && reason.isNotEmpty()) "$base\n原因：$reason" else base
    }
}
