/*
 * Formats a byte as two lowercase hex digits; masking turns -1 into "ff".
 */
package com.zalvato.threeendapp.core

private object ByteHexFormatter : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): CharSequence =
        (byte.toInt() and 0xff).toString(16).padStart(2, '0')
}
