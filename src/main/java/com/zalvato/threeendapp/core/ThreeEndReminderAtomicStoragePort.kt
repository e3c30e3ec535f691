/*
 * Declares path-based file operations, with byte limits on reads and writes, and boolean results
 * for delete, exists and directory moves.
 */
package com.zalvato.threeendapp.core

/** Minimal file-durability surface. */
interface ThreeEndReminderAtomicStoragePort {
    fun read(path: String, maximumBytes: Int): ByteArray

    fun write(path: String, value: ByteArray, maximumBytes: Int)

    fun delete(path: String): Boolean

    fun exists(path: String): Boolean

    fun list(path: String): List<String>

    fun moveDirectory(from: String, to: String): Boolean
}
