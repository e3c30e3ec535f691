/*
 * Maps an uncertainty key to its display label from ThreeEndProfileUncertainty.LABELS, where
 * getValue throws NoSuchElementException for any key not in the map.
 */
package com.zalvato.threeendapp.ui

import com.zalvato.threeendapp.core.ThreeEndProfileUncertainty

internal object UncertaintyLabelLookup : Function1<String, CharSequence> {
    override fun invoke(key: String): CharSequence {
        return ThreeEndProfileUncertainty.LABELS.getValue(key)
    }
}
