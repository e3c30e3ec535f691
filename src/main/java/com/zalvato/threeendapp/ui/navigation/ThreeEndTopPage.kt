package com.zalvato.threeendapp.ui.navigation

/** Top-level tabs of the shared bottom navigation bar. */
enum class ThreeEndTopPage(val label: String) {
    /**
     * Declaration order is the left-to-right tab order on non-watch devices.
     */
    ENERGY("能量"),
    DATA("数据"),
    SLOT("时段"),
    MY("我的"),
    JOINT("联合"),
    GEOGRAPHY("地理"),
}
