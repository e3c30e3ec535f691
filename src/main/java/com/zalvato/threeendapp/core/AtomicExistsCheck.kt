/*
 * Adapts the store's atomicExists check into a plain file-to-boolean function.
 */
package com.zalvato.threeendapp.core

import java.io.File

internal class AtomicExistsCheck(private val store: ThreeEndReminderSeriesStore) :
    Function1<File, Boolean> {
    override fun invoke(file: File) = store.atomicExists(file)
}
