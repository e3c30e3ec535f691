/*
 * Time units for the chart range settings, each with a one-character display label.
 */
package com.zalvato.threeendapp.ui.data

enum class AwakeKlineRangeUnit(
    val label: String,
) {
    YEAR("年"),
    MONTH("月"),
    DAY("日"),
    HOUR("时")
}
