/*
 * Formats each byte as two lowercase hex digits, so -1 gives ff.
 */
package com.zalvato.threeendapp.ui.flame2

internal object ChunkHexFormatter : (Byte) -> CharSequence {
    override fun invoke(it: Byte): CharSequence = "%02x".format(it)
}
