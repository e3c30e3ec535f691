package com.zalvato.threeendapp.core

/** Error codes that are safe to record next to a login's stored data. */
internal object ThreeEndLoginBindingCleanup {
    private val CODE = Regex("^[a-z][a-z0-9_]{0,79}$")

    /** The error's message when it is one of the app's snake_case codes, else only its class name. */
    fun safeCode(error: Throwable): String =
        error.message?.takeIf(CODE::matches) ?: error.javaClass.simpleName.ifBlank { "error" }
}
