/*
 * Implements the atomic storage port with files under one root directory, using Android's
 * AtomicFile so a write replaces a file only once it completes. Every path is checked and resolved
 * against root before use. Reads and writes enforce a caller-given byte ceiling, and listing
 * returns root-relative paths with forward slashes.
 */
package com.zalvato.threeendapp.core

import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File

class ThreeEndReminderAndroidAtomicStorage(private val root: File) : ThreeEndReminderAtomicStoragePort {
    override fun exists(path: String): Boolean = target(path).exists()

    override fun read(path: String, maximumBytes: Int): ByteArray {
        val file = target(path)
        val atomic = AtomicFile(file)
        val input = atomic.openRead()
        return try {
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            var total = 0
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                total += count
                // The limit is checked after each chunk, so an oversized file fails before all of
                // it is buffered.
                require(total <= maximumBytes) { "reminder_storage_payload_too_large" }
                output.write(buffer, 0, count)
            }
            output.toByteArray()
        } finally {
            input.close()
        }
    }

    override fun write(path: String, value: ByteArray, maximumBytes: Int) {
        require(value.size <= maximumBytes) { "reminder_storage_payload_too_large" }
        val file = target(path)
        file.parentFile?.mkdirs()
        val atomic = AtomicFile(file)
        val output = atomic.startWrite()
        try {
            output.write(value)
            // The bytes are pushed to the device before finishWrite commits the new file.
            output.fd.sync()
            atomic.finishWrite(output)
        } catch (exception: Throwable) {
            // On any failure the unfinished new file is discarded and the exception rethrown,
            // leaving the earlier content in place.
            atomic.failWrite(output)
            throw exception
        }
    }

    override fun delete(path: String): Boolean {
        val file = target(path)
        val existed = file.exists()
        AtomicFile(file).delete()
        // True only when the file existed and is gone afterward, so a missing path yields false.
        return existed && !file.exists()
    }

    override fun moveDirectory(from: String, to: String): Boolean {
        val source = target(from)
        val destination = target(to)
        destination.parentFile?.mkdirs()
        return source.renameTo(destination)
    }

    override fun list(path: String): List<String> {
        val directory = target(path)
        return directory.listFiles()
            ?.map { it.toRelativeString(root).replace('\\', '/') }
            .orEmpty()
    }

    private fun target(path: String): File {
        // Absolute paths and any .. segment, split on either separator, are rejected so resolution
        // stays under root.
        require(!File(path).isAbsolute && path.split('/', '\\').none { it == ".." }) { "reminder_storage_path_invalid" }
        return File(root, path)
    }
}
