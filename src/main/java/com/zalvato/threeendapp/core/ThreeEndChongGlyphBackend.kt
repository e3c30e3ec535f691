/*
 * Declares a string key-value store with nullable reads and writes.
 */
package com.zalvato.threeendapp.core

interface ThreeEndChongGlyphBackend {
    fun read(key: String): String?
    fun write(key: String, value: String)
}
