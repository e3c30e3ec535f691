package com.zalvato.threeendapp.ui.watchface

/** 判断某个类名是否适用返回策略。 */
internal object BackToFlamePolicy {
    /**
     * 本应用包内、且不是 MainActivity 的类才适用。
     */
    fun applies(className: String): Boolean =
        className.startsWith("com.zalvato.threeendapp.") &&
            !className.endsWith(".ui.MainActivity")
}
