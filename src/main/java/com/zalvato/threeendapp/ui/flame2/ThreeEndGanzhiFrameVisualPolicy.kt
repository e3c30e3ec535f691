/*
 * Holds the colors and not-ready text for the group frame lines, and decides from a state string
 * or three flags which of them apply.
 */
package com.zalvato.threeendapp.ui.flame2

/**
 * 三端完整小字群框线视觉决策。
 */
object ThreeEndGanzhiFrameVisualPolicy {
    const val WHITE_OUTER_COLOR: Int = -0x1
    const val MAGENTA_INNER_COLOR: Int = -0x41FF6F
    const val NOT_READY_TEXT: String = "小字群框线包尚未就绪"

    @JvmStatic
    fun hasWhiteOuter(state: String): Boolean = state == "" || state == ""

    @JvmStatic
    fun hasMagentaInner(state: String): Boolean =
        state == "" || state == ""

    /**
     * Returns text only when energy is ready, groups are visible and frames are not ready;
     * otherwise returns null.
     */
    @JvmStatic
    fun notReadyText(
        energyReady: Boolean,
        framesReady: Boolean,
        groupsVisible: Boolean,
    ): String? = NOT_READY_TEXT.takeIf { energyReady && !framesReady && groupsVisible }
}
