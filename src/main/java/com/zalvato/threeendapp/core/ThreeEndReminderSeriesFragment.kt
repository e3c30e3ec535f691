/*
 * Pairs one raw JSON server response with its index and data package.
 */
package com.zalvato.threeendapp.core

import org.json.JSONObject

data class ThreeEndReminderSeriesFragment(
    val rawResponse: JSONObject,
    val index: Int,
    val dataPackage: ThreeEndDataPackage,
)
