/*
 * Concatenates a pair's label and value with no separator, so ("A:", "1") gives "A:1".
 */
package com.zalvato.threeendapp.ui.flame2

internal object PairLabelValueJoiner : (Pair<String, String>) -> CharSequence {
    override fun invoke(pair: Pair<String, String>): CharSequence {
        val (label, value) = pair
        return "$label$value"
    }
}
