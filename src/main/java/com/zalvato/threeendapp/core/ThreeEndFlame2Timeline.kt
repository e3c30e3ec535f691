package com.zalvato.threeendapp.core

import org.json.JSONObject

/**
 * Returning Nothing lets callers use fail as an expression, for example after ?:.
 */
internal fun fail(message: String): Nothing = throw IllegalArgumentException(message)

internal fun keys(value: JSONObject): Set<String> = value.keys().asSequence().toSet()

/** The raw value under [key]; a missing key fails with [error]. JSON null comes back as NULL. */
internal fun rawValue(value: JSONObject, key: String, error: String): Any? =
    if (value.has(key)) value.opt(key) else fail(error)

/** Only a JSON string passes; numbers and null fail with [error]. */
internal fun string(value: JSONObject, key: String, error: String): String =
    rawValue(value, key, error) as? String ?: fail(error)
