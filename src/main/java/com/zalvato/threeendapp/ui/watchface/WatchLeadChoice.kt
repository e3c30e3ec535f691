/*
 * OPTIONS is [0, 3, 4, …, 10], nine entries. labels, indexOf and minutesAt share that order, and
 * unknown values give -1 or null.
 */
package com.zalvato.threeendapp.ui.watchface

/**
 * 提前提醒的分钟数选项。0 表示“动态”，其余为 3..10 分钟。
 */
internal object WatchLeadChoice {
    val OPTIONS: IntArray = intArrayOf(0) + (3..10).toList()

    fun label(minutes: Int): String = if (minutes == 0) "动态" else "$minutes 分钟"

    fun labels(): Array<String> = OPTIONS.map(::label).toTypedArray()

    fun indexOf(selected: Int): Int = OPTIONS.indexOf(selected)

    fun minutesAt(index: Int): Int? = OPTIONS.getOrNull(index)
}
