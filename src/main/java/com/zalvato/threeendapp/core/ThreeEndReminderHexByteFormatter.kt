/*
 * Turns one byte into two lowercase hex digits; -1 gives ff.
 */
package com.zalvato.threeendapp.core

private object ThreeEndReminderHexByteFormatter : (Byte) -> CharSequence {
    override fun invoke(value: Byte): CharSequence = "%02x".format(value)
}
