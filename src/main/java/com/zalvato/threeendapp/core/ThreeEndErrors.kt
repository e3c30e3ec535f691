/*
 * Turns any Throwable into a Chinese user-facing message, checking the message text first, then
 * the exception type and HTTP status; the extension form only delegates to the top-level function.
 */
package com.zalvato.threeendapp.core

import java.io.IOException

/**
 * Gateway and proxy style 5xx statuses shown as server unavailable; 500 is not in the set.
 */
private val SERVER_UNAVAILABLE_CODES: Set<Int> = setOf(502, 503, 504, 520, 521, 522, 523, 524, 530)

/**
 * Both functions would compile to a static threeEndErrorText(Throwable) on the JVM, so the
 * extension gets another name to avoid a signature clash.
 */
@JvmName("threeEndErrorTextOf")
fun Throwable.threeEndErrorText(): String = threeEndErrorText(this)

fun threeEndErrorText(error: Throwable): String {
    val message = error.message
    return when {
        // Order matters: a message containing "timeout" wins over every type and status check, and
        // unavailable statuses are checked before IOException.
        message?.contains("timeout", ignoreCase = true) == true -> "连接服务器超时，请确认网络后重试。"
        message == "account_disabled" -> "账号已停用，请联系管理员。"
        message == "service_window_closed" -> "服务器已关闭，请等待管理员开启。"
        message == "authentication_required" -> "登录状态已失效，请重新登录。"
        message == "invalid_credentials" -> "账号或密码不正确。"
        message == "auth_rate_limited" -> "登录尝试过多，请稍后再试。"
        message == "client_user_role_required" -> "编辑端账号不能登录客户端。"
        error is ThreeEndApiException && error.statusCode in SERVER_UNAVAILABLE_CODES -> "服务器未开放或暂时不可用，请稍后重试。"
        error is IOException -> "网络连接失败，请检查网络后重试。"
        error is ThreeEndApiException && error.statusCode == 409 -> "账号已存在或记录冲突。"
        else -> "操作失败，服务器暂时无法连接或返回内容无法确认。"
    }
}
