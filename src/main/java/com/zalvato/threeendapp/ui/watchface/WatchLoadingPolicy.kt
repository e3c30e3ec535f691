/*
 * Decides what the loading overlay shows and maps an error to a failure reason.
 */
package com.zalvato.threeendapp.ui.watchface

import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * 加载提示的状态：等待 60 秒仍无数据时显示可诊断的失败原因。
 */
internal object WatchLoadingPolicy {
    const val TIMEOUT_MS = 60_000L
    const val LOADING_TEXT = "读取中…"
    const val UPDATING_TEXT = "正在更新数据"

    enum class Reason(val text: String) {
        NOT_SIGNED_IN("账号未登录"),
        NETWORK("网络断开"),
        SERVER("服务器暂不可用"),
    }

    data class State(val visible: Boolean, val failure: Reason?, val updating: Boolean = false)
    val HIDDEN = State(false, null)

    /**
     * The checks run in order. Having data hides the overlay, and being signed out wins next.
     * Under 60s the overlay shows a plain loading state, then the update state. Only after that
     * comes lastFailure, which falls back to SERVER.
     */
    fun state(hasData: Boolean, waitedMs: Long, signedIn: Boolean, lastFailure: Reason?, updating: Boolean = false): State = when {
        hasData -> HIDDEN
        !signedIn -> State(true, Reason.NOT_SIGNED_IN)
        waitedMs < TIMEOUT_MS -> State(true, null)
        updating -> State(true, null, updating = true)
        else -> State(true, lastFailure ?: Reason.SERVER)
    }

    fun classify(error: Throwable?): Reason? {
        if (error == null) return null
        // 沿 cause 链最多看 8 层：遇到连接类异常判为网络问题，否则判为服务端。
        var cause: Throwable? = error
        // E.g. a wrapper around a ConnectException gives NETWORK on the second pass. A chain with
        // no connection error gives SERVER, whether it ends early or runs past eight layers.
        repeat(8) {
            when (cause) {
                is UnknownHostException, is ConnectException,
                is SocketTimeoutException, is NoRouteToHostException -> return Reason.NETWORK
                else -> cause = cause?.cause ?: return Reason.SERVER
            }
        }
        return Reason.SERVER
    }
}
