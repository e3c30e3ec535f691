/*
 * Turns a byte into two lowercase hex digits; -1 gives ff.
 */
package com.zalvato.threeendapp.ui.tip

internal object ByteHexFormatter : (Byte) -> CharSequence {
    override fun invoke(byte: Byte) = "%02x".format(byte)
}
