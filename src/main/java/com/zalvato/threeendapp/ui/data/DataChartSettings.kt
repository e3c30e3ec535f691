/*
 * Holds chart settings (selected kline levels, before and after counts, an optional unit), falling
 * back to a policy default unit when none is given.
 */
package com.zalvato.threeendapp.ui.data

import com.zalvato.threeendapp.core.AwakeKlineLevel

data class DataChartSettings(
    val levels: Set<AwakeKlineLevel>,
    val before: Int,
    val after: Int,
    val explicitUnit: AwakeKlineRangeUnit?,
) {
    val unit: AwakeKlineRangeUnit
        get() = explicitUnit ?: DataChartPolicy.defaultUnit(levels)

    /**
     * Follows the enum's declaration order rather than the set's iteration order.
     */
    val orderedLevels: List<AwakeKlineLevel>
        get() = AwakeKlineLevel.entries.filter { levels.contains(it) }
}
