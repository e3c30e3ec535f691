/*
 * Keeps the single simulation state string under one key in a private shared-preferences file.
 */
package com.zalvato.threeendapp.core

import android.content.Context
import android.content.SharedPreferences

class ThreeEndSimulationPrefsStore(context: Context) : ThreeEndSimulationKeyValueStore {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    override fun read(): String? = prefs.getString(KEY, null)

    /**
     * commit() writes synchronously and returns whether the write succeeded, which becomes this
     * method's result.
     */
    override fun write(value: String): Boolean = prefs.edit().putString(KEY, value).commit()

    private companion object {
        const val FILE = "three_end_simulation_v1"
        const val KEY = "state"
    }
}
