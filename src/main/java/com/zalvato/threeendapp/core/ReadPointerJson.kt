/*
 * Reads a pointer file as JSON through the store's atomic read and returns null on any read or
 * parse failure.
 */
package com.zalvato.threeendapp.core

import java.io.File
import org.json.JSONObject

internal class ReadPointerJson(private val store: ThreeEndReminderSeriesStore) :
    Function1<File, JSONObject?> {
    override fun invoke(file: File) =
        runCatching {
            JSONObject(store.readAtomicText(file, 131072))
        }.getOrNull()
}
