/*
 * Parses a gzip-compressed or streamed JSON object into org.json values while capping the number
 * of bytes read. LimitedInputStream counts every byte it returns. readObjectFully and
 * inflateObject send that stream through a UTF-8 reader into Cursor and Parser. When the streaming
 * parse fails with anything other than a limit or IO error, inflateObject decompresses again and
 * hands the whole text to JSONObject. inflateLazyArray instead decodes the whole text into a char
 * array, where LazyScanner records the start and end offsets of each object inside one named
 * array, and LazyArrayObject parses one range only when asked. roundTripCopy makes deep copies.
 */
package com.zalvato.threeendapp.core

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.CharArrayReader
import java.io.CharArrayWriter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.Reader
import java.util.ArrayList
import java.util.zip.GZIPInputStream

import kotlin.text.Charsets

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

internal object ThreeEndStreamingJson {
    /**
     * Because this extends IllegalArgumentException, handlers for that type also catch limit
     * failures. The catch blocks below list it before broader types, so it passes out unchanged
     * and never triggers a drain or a fallback.
     */
    class LimitExceeded(message: String) : IllegalArgumentException(message)

    /**
     * Throws LimitExceeded on the read that pushes the running total past maximum. With maximum
     * 10, reads of 6 and then 5 bytes give a total of 11, so the second read throws even though
     * its bytes are already in the caller's buffer.
     */
    class LimitedInputStream(
        private val source: InputStream,
        private val maximum: Int,
        private val error: String
    ) : InputStream() {
        /**
         * The total is a Long, so adding up many Int-sized reads cannot overflow before it is
         * compared with maximum.
         */
        var total = 0L
            private set

        override fun read(): Int {
            val value = source.read()
            // An end-of-stream result of -1 adds nothing to the total.
            if (value >= 0) count(1)
            return value
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            val count = source.read(buffer, offset, length)
            // Results of zero or -1 leave the total unchanged.
            if (count > 0) count(count)
            return count
        }

        /**
         * Reads through the counting path, so bytes after the JSON still count toward maximum and
         * can raise LimitExceeded.
         */
        fun drain() {
            val buffer = ByteArray(DRAIN_BUFFER_BYTES)
            while (read(buffer, 0, buffer.size) >= 0) {
                // Consume the rest of the stream without retaining the bytes.
            }
        }

        override fun close() {
            source.close()
        }

        private fun count(value: Int) {
            total += value.toLong()
            if (total > maximum) throw LimitExceeded(error)
        }
    }

    /**
     * Limit and IO failures pass straight out. Other runtime exceptions first drain the stream and
     * then rethrow. The stream is not closed here; that is left to the caller.
     */
    fun readObjectFully(input: LimitedInputStream): JSONObject {
        val value = try {
            readObject(InputStreamReader(input, Charsets.UTF_8))
        } catch (error: LimitExceeded) {
            throw error
        } catch (error: IOException) {
            throw error
        } catch (error: RuntimeException) {
            input.drain()
            throw error
        }
        // Bytes after the closing brace are read and counted but never parsed.
        input.drain()
        return value
    }

    /**
     * Both passes start a fresh GZIPInputStream over the same bytes and apply the same limit. The
     * fallback can therefore accept input that the streaming parser rejects, as long as
     * JSONObject's own parser takes it.
     */
    fun inflateObject(
        compressed: ByteArray,
        maximum: Int,
        tooLargeError: String
    ): JSONObject = try {
        LimitedInputStream(
            GZIPInputStream(ByteArrayInputStream(compressed)),
            maximum,
            tooLargeError
        ).use(::readObjectFully)
    } catch (error: LimitExceeded) {
        // Limit and IO errors skip the second pass, so input that is too large or a gzip stream
        // that is corrupt is never decompressed twice.
        throw error
    } catch (error: IOException) {
        throw error
    } catch (error: Exception) {
        // The reason passed along is only the exception's simple class name, with 0 as the numeric
        // value.
        ThreeEndUnpackPerfLog.record("streaming_json_fallback", 0L, error.javaClass.simpleName)
        JSONObject(
            LimitedInputStream(
                GZIPInputStream(ByteArrayInputStream(compressed)),
                maximum,
                tooLargeError
            ).use { input ->
                val output = ByteArrayOutputStream()
                // In the fallback the whole decompressed payload is held as bytes and decoded as
                // UTF-8 in one step.
                val buffer = ByteArray(8 * 1_024)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    output.write(buffer, 0, count)
                }
                output.toByteArray().toString(Charsets.UTF_8)
            }
        )
    }

    /**
     * Consumes the opening brace itself, then parses the body. Nothing read after the closing
     * brace is checked here.
     */
    fun readObject(reader: Reader): JSONObject {
        val cursor = Cursor(reader)
        if (cursor.nextNonSpace() != '{'.code) {
            throw JSONException("streaming_json_object_required")
        }
        return Parser(cursor).readObjectBody()
    }

    /**
     * Builds the copy by walking keys() and rebuilding nested objects and arrays. Strings,
     * booleans and JSONObject.NULL go into the copy as the same references.
     */
    fun roundTripCopy(value: JSONObject): JSONObject =
        JSONObject().also { copy ->
            val fields = value.keys()
            while (fields.hasNext()) {
                val key = fields.next()
                copy.put(key, roundTripValue(value.get(key)))
            }
        }

    private fun roundTripCopy(value: JSONArray): JSONArray =
        JSONArray().also { copy ->
            for (index in 0 until value.length()) {
                copy.put(roundTripValue(value.get(index)))
            }
        }

    private fun roundTripValue(value: Any): Any =
        when (value) {
            is JSONObject -> roundTripCopy(value)
            is JSONArray -> roundTripCopy(value)
            // Numbers are re-parsed from their JSON text so the copy holds
            // the same kind of number the parser would produce.
            is Number -> JSONTokener(JSONObject.numberToString(value)).nextValue()
            else -> value
        }

    /**
     * In fields, the lazy key maps to an empty JSONArray placeholder. starts and ends have equal
     * length and hold positions in chars, with ends exclusive. Elements are not cached.
     */
    class LazyArrayObject(
        val fields: JSONObject,
        private val chars: CharArray,
        private val starts: IntArray,
        private val ends: IntArray
    ) {
        val size: Int get() = starts.size
        /**
         * Each call parses the range again and returns a new value. An index outside 0 until size
         * fails on the array access.
         */
        fun element(index: Int): Any = parseRange(chars, starts[index], ends[index])
    }

    /**
     * Fully inflates the metadata once, then returns a position-only view over
     * [lazyKey], or null when the inflated text cannot be scanned that way.
     */
    fun inflateLazyArray(
        compressed: ByteArray,
        maximum: Int,
        tooLargeError: String,
        lazyKey: String
    ): LazyArrayObject? {
        // The limit applies to decompressed bytes, before UTF-8 decoding, and the full text is
        // then held as chars.
        val characters = LimitedInputStream(
            GZIPInputStream(ByteArrayInputStream(compressed)),
            maximum,
            tooLargeError
        ).use { input ->
            val reader = InputStreamReader(input, Charsets.UTF_8)
            // The initial capacity is capped, so a maximum of 5,000,000 starts the writer at
            // 1,048,576 chars, and it grows from there as needed.
            val output = CharArrayWriter(maximum.coerceAtMost(1_048_576))
            val buffer = CharArray(READ_BUFFER_CHARS)
            while (true) {
                val count = reader.read(buffer)
                if (count < 0) break
                output.write(buffer, 0, count)
            }
            output.toCharArray()
        }
        // Only the scan is guarded. Limit and IO failures during decompression still propagate,
        // while a malformed document yields null.
        return try {
            LazyScanner(characters).scan(lazyKey)
        } catch (error: Exception) {
            ThreeEndUnpackPerfLog.record("lazy_json_fallback", 0L, error.javaClass.simpleName)
            null
        }
    }

    /**
     * end is exclusive. Exactly one value must fill the range, so a range holding {"a":1} x fails
     * with streaming_json_trailing_data.
     */
    private fun parseRange(chars: CharArray, start: Int, end: Int): Any {
        val cursor = Cursor(CharArrayReader(chars, start, end - start))
        val value = Parser(cursor).readValue(cursor.nextNonSpace())
        if (cursor.nextNonSpace() != -1) throw JSONException("streaming_json_trailing_data")
        return value
    }

    private class LazyScanner(private val c: CharArray) {
        /**
         * Makes one pass over the top-level object. Values of other keys are parsed at once
         * through parseRange. If lazyKey never appears, starts and ends stay empty and fields has
         * no entry for it.
         */
        fun scan(lazyKey: String): LazyArrayObject? {
            var i = ws(0)
            if (at(i) != '{') throw JSONException("streaming_json_object_required")
            i = ws(i + 1)
            val fields = JSONObject()
            var starts = IntArray(0)
            var ends = IntArray(0)
            if (at(i) == '}') {
                i++
            } else {
                while (true) {
                    if (at(i) != '"') throw JSONException("streaming_json_key_invalid")
                    val keyEnd = skipString(i)
                    // Parsing the key through parseRange decodes its escapes. For a repeated key,
                    // the later put replaces the earlier value.
                    val key = parseRange(c, i, keyEnd) as? String
                        ?: throw JSONException("streaming_json_key_invalid")
                    i = ws(keyEnd)
                    if (at(i) != ':') throw JSONException("streaming_json_colon_required")
                    i = ws(i + 1)
                    // For {"items":[{"a":1},{"b":2}]} with lazyKey items, the elements begin at 10
                    // and 18 and end before 17 and 25, so starts becomes [10,18] and ends becomes
                    // [17,25].
                    if (key == lazyKey && at(i) == '[') {
                        val s = ArrayList<Int>()
                        val e = ArrayList<Int>()
                        i = ws(i + 1)
                        if (at(i) == ']') {
                            i++
                        } else {
                            while (true) {
                                // An element that is not an object makes the whole lazy view
                                // unavailable.
                                if (at(i) != '{') return null
                                // Only the bounds of each element are found here. Its contents are
                                // checked later, when element() parses it.
                                val end = skipValue(i)
                                s.add(i)
                                e.add(end)
                                i = ws(end)
                                val n = at(i)
                                if (n == ',') {
                                    i = ws(i + 1); continue
                                }
                                if (n == ']') {
                                    i++; break
                                }
                                throw JSONException("streaming_json_array_unterminated")
                            }
                        }
                        starts = s.toIntArray()
                        ends = e.toIntArray()
                        fields.put(key, JSONArray())
                    } else {
                        // The lazy key holds something other than an array, so no
                        // position-only view can be built for it.
                        if (key == lazyKey) return null
                        val end = skipValue(i)
                        fields.put(key, parseRange(c, i, end))
                        i = end
                    }
                    i = ws(i)
                    when (at(i)) {
                        ',' -> i = ws(i + 1)
                        '}' -> {
                            i++; break
                        }

                        else -> throw JSONException("streaming_json_object_unterminated")
                    }
                }
            }
            // Only whitespace may follow the closing brace.
            if (ws(i) != c.size) throw JSONException("streaming_json_trailing_data")
            return LazyArrayObject(fields, c, starts, ends)
        }

        /**
         * Skips the same four whitespace characters that Cursor.nextNonSpace skips.
         */
        private fun ws(from: Int): Int {
            var i = from
            while (i < c.size && (c[i] == ' ' || c[i] == '\t' || c[i] == '\n' || c[i] == '\r')) i++
            return i
        }

        /**
         * Turns any read past the end into streaming_json_truncated instead of an index error.
         */
        private fun at(i: Int): Char {
            if (i >= c.size) throw JSONException("streaming_json_truncated")
            return c[i]
        }

        /**
         * from points at the opening quote, and the result is the index just past the closing
         * quote. A backslash skips the next character without checking it, so \" does not end the
         * string.
         */
        private fun skipString(from: Int): Int {
            var i = from + 1
            while (true) {
                val ch = at(i)
                if (ch == '\\') {
                    at(i + 1)
                    i += 2
                    continue
                }
                if (ch == '"') return i + 1
                if (ch < ' ') throw JSONException("streaming_json_control_character")
                i++
            }
        }

        /**
         * For containers, one depth counter tracks opening and closing brackets of either kind,
         * and strings are skipped whole so brackets inside them are ignored. For [{"x":"]"}] the
         * depth goes 1, 2, 1, 0, and the result is the index after the last ]. Any other value is
         * a run of LITERAL_CHARS, which must not be empty.
         */
        private fun skipValue(from: Int): Int {
            val first = at(from)
            if (first == '"') return skipString(from)
            if (first == '{' || first == '[') {
                var depth = 0
                var i = from
                while (true) {
                    val ch = at(i)
                    if (ch == '"') {
                        i = skipString(i); continue
                    }
                    if (ch == '{' || ch == '[') depth++
                    else if (ch == '}' || ch == ']') {
                        depth--; if (depth == 0) return i + 1
                    }
                    i++
                }
            }
            var i = from
            while (i < c.size && LITERAL_CHARS.indexOf(c[i]) >= 0) i++
            if (i == from) throw JSONException("streaming_json_literal_invalid")
            return i
        }
    }

    /**
     * Reads in blocks of READ_BUFFER_CHARS and returns characters as Int codes, with -1 at the end
     * and room for one pushed-back character.
     */
    private class Cursor(private val reader: Reader) {
        private val buffer = CharArray(READ_BUFFER_CHARS)
        private var position = 0
        private var limit = 0
        private var pushedBack = -1

        fun next(): Int {
            // A pushed-back character is returned before anything in the buffer.
            if (pushedBack >= 0) return pushedBack.also { pushedBack = -1 }
            if (position >= limit) {
                limit = reader.read(buffer)
                position = 0
                // A read result of 0 or -1 both count as the end. Resetting limit to 0 means the
                // next call tries the reader again.
                if (limit <= 0) {
                    limit = 0
                    return -1
                }
            }
            return buffer[position++].code
        }

        /**
         * Only one character may be pending. Calling back twice without a next in between fails
         * the check with IllegalStateException.
         */
        fun back(value: Int) {
            check(pushedBack < 0) { "streaming_json_pushback_overflow" }
            pushedBack = value
        }

        fun nextNonSpace(): Int {
            while (true) {
                when (val value = next()) {
                    ' '.code,
                    '\t'.code,
                    '\n'.code,
                    '\r'.code -> Unit

                    else -> return value
                }
            }
        }
    }

    /**
     * A recursive-descent parser in which each nested container adds a level of recursion. Strings
     * and literals share one token builder, which is safe because each token becomes a value
     * before the next read starts.
     */
    private class Parser(private val cursor: Cursor) {
        private val token = StringBuilder(64)

        /**
         * Called after { has been consumed. The return inside also leaves the whole function. When
         * a key repeats, put keeps the last value.
         */
        fun readObjectBody(): JSONObject = JSONObject().also { result ->
            var value = cursor.nextNonSpace()
            if (value == '}'.code) return result
            while (true) {
                if (value != '"'.code) throw JSONException("streaming_json_key_invalid")
                val key = readStringToken()
                if (cursor.nextNonSpace() != ':'.code) {
                    throw JSONException("streaming_json_colon_required")
                }
                result.put(key, readValue(cursor.nextNonSpace()))
                when (cursor.nextNonSpace()) {
                    ','.code -> value = cursor.nextNonSpace()
                    '}'.code -> return result
                    else -> throw JSONException("streaming_json_object_unterminated")
                }
            }
        }

        /**
         * An empty array is accepted only when ] comes first. For [1,] the ] reaches readLiteral,
         * gives an empty token and fails as streaming_json_literal_invalid.
         */
        private fun readArrayBody(): JSONArray = JSONArray().also { result ->
            var value = cursor.nextNonSpace()
            if (value == ']'.code) return result
            while (true) {
                result.put(readValue(value))
                when (cursor.nextNonSpace()) {
                    ','.code -> value = cursor.nextNonSpace()
                    ']'.code -> return result
                    else -> throw JSONException("streaming_json_array_unterminated")
                }
            }
        }

        /**
         * first is a character already consumed by the caller. -1 means the input ended where a
         * value was expected.
         */
        fun readValue(first: Int): Any = when (first) {
            -1 -> throw JSONException("streaming_json_truncated")
            '{'.code -> readObjectBody()
            '['.code -> readArrayBody()
            '"'.code -> readStringToken()
            else -> readLiteral(first)
        }

        private fun readStringToken(): String {
            token.setLength(0)
            token.append('"')
            while (true) {
                when (val value = cursor.next()) {
                    -1 -> throw JSONException("streaming_json_string_unterminated")
                    '"'.code -> {
                        token.append('"')
                        return JSONTokener(token.toString()).nextValue() as? String
                            ?: throw JSONException("streaming_json_string_invalid")
                    }

                    '\\'.code -> {
                        val escaped = cursor.next()
                        if (escaped < 0) throw JSONException("streaming_json_string_unterminated")
                        token.append('\\').append(escaped.toChar())
                    }

                    else -> {
                        if (value < 0x20) throw JSONException("streaming_json_control_character")
                        token.append(value.toChar())
                    }
                }
            }
        }

        /**
         * Collects characters up to a delimiter or the end, then pushes the delimiter back so the
         * caller's nextNonSpace sees it. For true, the token is true and the comma is pushed back.
         */
        private fun readLiteral(first: Int): Any {
            token.setLength(0)
            var value = first
            while (value >= 0) {
                when (value) {
                    ','.code,
                    '}'.code,
                    ']'.code,
                    ' '.code,
                    '\t'.code,
                    '\n'.code,
                    '\r'.code -> break
                }
                if (LITERAL_CHARS.indexOf(value.toChar()) < 0) {
                    throw JSONException("streaming_json_literal_invalid")
                }
                token.append(value.toChar())
                value = cursor.next()
            }
            if (value >= 0) cursor.back(value)
            if (token.isEmpty()) throw JSONException("streaming_json_literal_invalid")
            val text = token.toString()
            // JSONTokener returns unknown words such as tru as a String, which the else branch
            // rejects. The require accepts booleans and null only when spelled exactly in
            // lowercase.
            val parsed = JSONTokener(text).nextValue()
            when (parsed) {
                JSONObject.NULL, is Boolean ->
                    require(text == "null" || text == "true" || text == "false") {
                        "streaming_json_literal_invalid"
                    }

                is Number -> Unit
                else -> throw JSONException("streaming_json_literal_invalid")
            }
            return parsed
        }
    }

    private const val DRAIN_BUFFER_BYTES = 8 * 1_024
    private const val READ_BUFFER_CHARS = 8 * 1_024
    /**
     * The characters allowed in a bare literal: digits, signs, the decimal point, exponent
     * markers, and the letters of true, false and null.
     */
    private const val LITERAL_CHARS = "0123456789+-.eEtruefalsn"
}
