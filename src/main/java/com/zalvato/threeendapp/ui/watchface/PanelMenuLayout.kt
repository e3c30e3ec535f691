/*
 * Row height is (screen − 64dp) / count, clamped to 34–42dp; an empty or negative count gives 42.
 */
package com.zalvato.threeendapp.ui.watchface

internal object PanelMenuLayout {
    fun itemHeightDp(screenHeightDp: Float, count: Int): Float {
        if (count <= 0) return 42f
        return ((screenHeightDp - 64f) / count).coerceIn(34f, 42f)
    }
}
