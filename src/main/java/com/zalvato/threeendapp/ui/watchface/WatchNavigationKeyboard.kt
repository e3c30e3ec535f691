/*
 * E.g. with root 800, visible heights 1 through 599 mean the keyboard is shown; 0 or 600 and above
 * mean it is not.
 */
package com.zalvato.threeendapp.ui.watchface

/** 可见高度不足根视图高度的 3/4 时视为键盘已弹出。 */
internal object WatchNavigationKeyboard {
    fun keyboardShown(rootHeight: Int, visibleHeight: Int): Boolean =
        rootHeight > 0 && visibleHeight in 1 until rootHeight * 3 / 4
}
