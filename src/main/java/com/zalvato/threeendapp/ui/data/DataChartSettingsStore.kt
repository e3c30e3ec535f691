package com.zalvato.threeendapp.ui.data

import android.content.Context
import android.content.SharedPreferences

/**
 * The data chart's settings and scroll position per user, in [DataChartPolicy.PREFS]. Anything
 * missing or unreadable falls back to [DataChartPolicy.DEFAULT_SETTINGS].
 */
class DataChartSettingsStore(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(DataChartPolicy.PREFS, Context.MODE_PRIVATE)

    fun load(userId: String): DataChartSettings {
        val levels = DataChartPolicy.decodeLevels(prefs.getString("$userId.levels", null))
            ?: return DataChartPolicy.DEFAULT_SETTINGS
        return DataChartSettings(
            levels = levels,
            before = DataChartPolicy.clampCount(prefs.getInt("$userId.before", DataChartPolicy.DEFAULT_COUNT)),
            after = DataChartPolicy.clampCount(prefs.getInt("$userId.after", DataChartPolicy.DEFAULT_COUNT)),
            explicitUnit = AwakeKlineRangeUnit.entries.firstOrNull { it.name == prefs.getString("$userId.unit", null) },
        )
    }

    fun save(userId: String, settings: DataChartSettings) {
        prefs.edit()
            .putString("$userId.levels", DataChartPolicy.encodeLevels(settings.levels))
            .putInt("$userId.before", DataChartPolicy.clampCount(settings.before))
            .putInt("$userId.after", DataChartPolicy.clampCount(settings.after))
            .putString("$userId.unit", settings.explicitUnit?.name)
            .apply()
    }

    fun loadScroll(userId: String): Int = prefs.getInt("$userId.scroll", 0)

    fun saveScroll(userId: String, y: Int) {
        prefs.edit().putInt("$userId.scroll", y).apply()
    }
}
