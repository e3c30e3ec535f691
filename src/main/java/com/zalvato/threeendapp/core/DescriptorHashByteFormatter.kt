/*
 * Formats one byte as two lowercase hex digits; masking with 0xff makes byte -1 print ff rather
 * than a negative value.
 */
package com.zalvato.threeendapp.core

internal object DescriptorHashByteFormatter : Function1<Byte, CharSequence> {
    override fun invoke(byte: Byte) = "%02x".format(byte.toInt() and 0xff)
}
