package com.zalvato.threeendapp.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * Canonical JSON serializer. Object keys are sorted by UTF-16 code unit and plain strings are
 * written literally; only integral numbers, booleans, strings, null, objects and arrays are accepted.
 */
internal object ThreeEndCanonicalJson {
    /**
     * Serializes [value] except the optional top-level [skipKey]. Unsupported values throw
     * [IllegalArgumentException] with [valueError].
     */
    fun canonicalObject(
        value: JSONObject,
        skipKey: String?,
        valueError: String,
        capacity: Int = 1024,
    ): String {
        val out = StringBuilder(capacity)
        appendObject(out, value, skipKey, valueError)
        return out.toString()
    }

    private fun appendObject(
        out: StringBuilder,
        value: JSONObject,
        skipKey: String?,
        valueError: String,
    ) {
        out.append('{')
        var first = true
        // Keys are sorted in String's natural order (UTF-16 code units), so the output never
        // depends on JSONObject's iteration order. skipKey only applies at the top level; nested
        // objects pass null.
        value.keys().asSequence().filter { it != skipKey }.sortedBy { it }.forEach { key ->
            if (!first) out.append(',') else first = false
            appendQuoted(out, key)
            out.append(':')
            appendValue(out, value.get(key), valueError)
        }
        out.append('}')
    }

    private fun appendValue(out: StringBuilder, value: Any?, valueError: String) {
        when (value) {
            null, JSONObject.NULL -> out.append("null")
            is JSONObject -> appendObject(out, value, null, valueError)
            is JSONArray -> {
                out.append('[')
                for (index in 0 until value.length()) {
                    if (index > 0) out.append(',')
                    appendValue(out, value.get(index), valueError)
                }
                out.append(']')
            }
            is String -> appendQuoted(out, value)
            is Boolean -> out.append(value)
            is Byte, is Short, is Int, is Long -> out.append(value.toString())
            else -> throw IllegalArgumentException(valueError)
        }
    }

    private fun appendQuoted(out: StringBuilder, value: String) {
        if (value.all(::plain)) {
            out.append('"').append(value).append('"')
        } else {
            // JSONObject.quote can emit a forward slash as \/. The replace writes it literally, so
            // both paths output '/' the same way.
            out.append(JSONObject.quote(value).replace("\\/", "/"))
        }
    }

    /** Characters that can be written literally; anything else goes through JSONObject.quote. */
    private fun plain(character: Char): Boolean =
        character >= ' ' && character != '"' && character != '\\' && character != '/' &&
            character !in '\u007f'..'\u00a0' && character !in '\u2000'..'\u2100'
}
