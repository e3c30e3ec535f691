/*
 * Appends each reminder passed to invoke onto the list it was given.
 */
package com.zalvato.threeendapp.core

internal class ReminderListAdder(
    private val list: ArrayList<ThreeEndEstablishedReminder>,
) : (ThreeEndEstablishedReminder) -> Unit {
    override fun invoke(reminder: ThreeEndEstablishedReminder) {
        list += reminder
    }
}
