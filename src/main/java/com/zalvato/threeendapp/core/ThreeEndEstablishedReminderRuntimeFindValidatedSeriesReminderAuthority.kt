/*
 * Visitor callback that keeps the first reminder passing the predicate in a shared Ref; once that
 * Ref holds a reminder, later reminders are ignored.
 */
package com.zalvato.threeendapp.core

import kotlin.jvm.internal.Ref

internal class ThreeEndEstablishedReminderRuntimeFindValidatedSeriesReminderAuthority(
    private val matched: Ref.ObjectRef<ThreeEndEstablishedReminder>,
    private val predicate: (ThreeEndEstablishedReminder) -> Boolean,
) : (ThreeEndEstablishedReminder) -> Unit {
    override fun invoke(reminder: ThreeEndEstablishedReminder) {
        if (matched.element == null && predicate(reminder)) matched.element = reminder
    }
}
