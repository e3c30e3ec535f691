package com.zalvato.threeendapp.core

/**
 * Returning Nothing lets callers use fail as an expression, for example after ?:.
 */
private fun fail(message: String): Nothing = throw IllegalArgumentException(message)
